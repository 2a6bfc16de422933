// Substituto escrito para este projeto de serpro.hash.Crc32 (a biblioteca original não está
// disponível): CRC-32 (polinômio 0xEDB88320, o do zip) encadeado. CalcCrc32 continua o CRC que
// está na semente (0 começa um novo), de modo que encadear linha a linha dá o CRC-32 do texto
// todo. Cada caractere conta como um byte (ISO-8859-1).
package serpro.hash;

import serpro.util.PLong;

public class Crc32 {

    private static final long[] TABELA = new long[256];

    static {
        for (int n = 0; n < 256; n++) {
            long c = n;
            for (int k = 0; k < 8; k++) {
                c = (c & 1) != 0 ? 0xEDB88320L ^ (c >>> 1) : c >>> 1;
            }
            TABELA[n] = c;
        }
    }

    private long crc;

    /**
     * CRC dos primeiros tamanho caracteres da linha, continuando a semente. O resultado também
     * fica na semente, para a próxima linha.
     */
    public long CalcCrc32(String linha, int tamanho, PLong semente) {
        long c = semente.getValue() ^ 0xFFFFFFFFL;
        for (int i = 0; i < tamanho; i++) {
            c = TABELA[(int) ((c ^ linha.charAt(i)) & 0xFF)] ^ (c >>> 8);
        }
        crc = c ^ 0xFFFFFFFFL;
        semente.setValue(crc);
        return crc;
    }

    /**
     * O último CRC calculado em 10 dígitos decimais, com zeros à esquerda (a forma em que os
     * arquivos DEC e REC o trazem).
     */
    public String getStrCrc32() {
        return String.format("%010d", crc);
    }
}
