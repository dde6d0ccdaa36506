/* Stand-in replacement for the outside ASN.1 runtime (net.commustru), written for this project from its call sites. */
package net.commustru.fstru;

/**
 * A value that can write itself to and read itself from ASN.1 BER.
 */
public interface FStruct {
    /**
     * Writes this value as one BER TLV.
     *
     * @param enc the encoder to write to
     * @throws FStruException if the value cannot be encoded
     */
    void serialize(Encoder enc) throws FStruException;

    /**
     * Reads this value from the next BER TLV.
     *
     * @param dec the decoder to read from
     * @throws FStruException if the input is not a valid encoding of this value
     */
    void deserialize(Decoder dec) throws FStruException;
}
