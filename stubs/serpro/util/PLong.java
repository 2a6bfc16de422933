// Substituto escrito para este projeto de serpro.util.PLong (a biblioteca original não está
// disponível): um long passado por referência; o Crc32 lê nele a semente e deixa nele o resultado.
package serpro.util;

public class PLong {

    private long value;

    public long getValue() {
        return value;
    }

    public void setValue(long value) {
        this.value = value;
    }
}
