// Substituto escrito para este projeto da anotação com.alienlabz.annotation.Transient (a
// biblioteca original não está disponível): marca o campo público que não é coluna da tabela.
package com.alienlabz.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Transient {
}
