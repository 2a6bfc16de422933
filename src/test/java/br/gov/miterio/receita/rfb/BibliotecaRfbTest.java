/*
 * Checks rules from the rfb library that the screens depend on. It covers CPF check digits by
 * modulus 11, the same pair of digits on receipt numbers, and CPF formatting, both as a plain call
 * and as the CPFEditText mask applies it while digits are typed and deleted. It also checks the
 * conversion of text to HTML character references and back.
 */
package br.gov.miterio.receita.rfb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import br.gov.miterio.receita.irpf.model.Token;
import br.gov.miterio.receita.irpf.util.RECUtil;
import br.gov.miterio.receita.rfb.exception.CPFInvalidoException;
import br.gov.miterio.receita.rfb.ui.widget.CPFEditText;
import br.gov.miterio.receita.rfb.util.CPF;
import br.gov.miterio.receita.rfb.util.Strings;
import br.gov.miterio.receita.rfb.util.Validador;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Regras da biblioteca rfb em que as telas se apoiam: dígitos do CPF, máscara do CPF e as
 * referências HTML.
 */
@RunWith(RobolectricTestRunner.class)
public class BibliotecaRfbTest {

    @Test
    public void digitosVerificadoresModulo11() {
        // With weights 10 to 2 on 529982247 the sum is 295, and 295 mod 11 is 9, so the first
        // digit is 11 − 9 = 2. With weights 11 to 2 on 5299822472 the sum is 347, and 347 mod 11
        // is 6, so the second digit is 5.
        assertTrue(Validador.isCPFValido("52998224725"));
        // resto menor que 2 dá dígito 0
        assertTrue(Validador.isCPFValido("39053344705"));
        // These three are rejected: a wrong first digit, a wrong second digit, and only ten
        // digits.
        assertFalse(Validador.isCPFValido("52998224735"));
        assertFalse(Validador.isCPFValido("52998224724"));
        assertFalse(Validador.isCPFValido("5299822472"));
        // o Token tira a máscara e recusa o CPF antes de ir à rede
        assertThrows(CPFInvalidoException.class, () -> Token.consultaToken("529.982.247-24", "aparelho", "chave1234"));
        // os mesmos dois dígitos módulo 11 no número do recibo
        assertEquals("26.11.22.33.44 - 41", RECUtil.formatarNumRecibo("2611223344"));
    }

    @Test
    public void mascaraDoCpf() {
        assertEquals("529.982.247-25", CPF.formatar("52998224725"));

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Digits are appended one at a time, so the mask sees each insertion as typing would
        // produce it.
        EditText campo = new CPFEditText(activity, Robolectric.buildAttributeSet().build()).getEditText();
        for (char digito : "5299".toCharArray()) {
            campo.append(String.valueOf(digito));
        }
        // The dot appears once the fourth digit is typed.
        assertEquals("529.9", campo.getText().toString());
        // apagar o dígito depois do ponto leva o ponto junto
        campo.getText().delete(4, 5);
        assertEquals("529", campo.getText().toString());
        // Three digits of the fourteen do not fit. The mask keeps eleven digits, and the field
        // ends as the full formatted CPF.
        for (char digito : "98224725123".toCharArray()) {
            campo.append(String.valueOf(digito));
        }
        assertEquals("529.982.247-25", campo.getText().toString());
    }

    @Test
    public void referenciasHtmlNosDoisSentidos() {
        // Markup and ASCII stay as they are. Non-ASCII characters become decimal references: ç to
        // 231, ã to 227, and the em dash to 8212.
        assertEquals("<b>Declara&#231;&#227;o</b> &#8212; R$ 1,00",
                Strings.converterParaElementosHTMLEspeciais("<b>Declaração</b> — R$ 1,00"));
        // Named references such as &ccedil; and &amp; are decoded as well as numeric ones.
        assertEquals("Declaração — a & b",
                Strings.desconverterElementosHTMLEspeciais("Declara&ccedil;&atilde;o &#8212; a &amp; b", 0));
    }
}
