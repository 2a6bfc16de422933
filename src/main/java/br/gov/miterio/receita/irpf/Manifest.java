/*
 * Exposes one permission name as a constant, nested as Manifest.permission.
 */
package br.gov.miterio.receita.irpf;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE="br.gov.miterio.receita.irpf.permission.C2D_MESSAGE";
    }
    
}
