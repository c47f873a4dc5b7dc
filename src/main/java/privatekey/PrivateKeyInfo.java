/*
 * Models the PrivateKeyInfo sequence described below. getInstance decodes a parsed sequence into
 * the algorithm, key octets and optional attributes, the two-argument constructor builds one from
 * an algorithm and a key object, and toPrimitive writes the fields back as a sequence. Decoding
 * accepts only version 0 and encoding always writes 0, and the attributes appear in the output
 * only when they are non-null.
 */
package privatekey;

import support.EncodableVector;

import asn1.ExplicitTaggedSequence;
import asn1.ImplicitSequence;
import asn1.ImplicitTagMarker;
import asn1.OctetStringNode;
import asn1.SequenceNode;
import asn1.DerTaggedNode;
import asn1.Asn1Encodable;
import asn1.IntegerNode;
import asn1.Asn1Object;
import asn1.OctetString;
import asn1.Asn1Node;
import asn1.SequenceParser;
import asn1.Asn1Primitive;
import asn1.TaggedObject;

import keyspec.AlgorithmIdentifier;

import java.io.IOException;
import java.util.Enumeration;

/**
 * <pre>
 * PrivateKeyInfo ::= SEQUENCE {
 *      version                   Version,
 *      privateKeyAlgorithm       PrivateKeyAlgorithmIdentifier,
 *      privateKey                PrivateKey,
 *      attributes           [0]  IMPLICIT Attributes OPTIONAL }
 *
 * Version ::= INTEGER
 * PrivateKeyAlgorithmIdentifier ::= AlgorithmIdentifier
 * PrivateKey ::= OCTET STRING
 * Attributes ::= SET OF Attribute
 * </pre>
 **/
public final class PrivateKeyInfo
        extends Asn1Object {
    /**
     * Holds the key's encoded bytes; parsePrivateKey decodes them on demand.
     */
    public OctetString privateKey;
    public AlgorithmIdentifier algorithm;
    /**
     * Null when the input had no fourth element or the two-argument constructor was used;
     * toPrimitive then omits the tagged field.
     */
    public Asn1Primitive attributes;

    /**
     * Create from an ASN1 sequence
     **/
    public static PrivateKeyInfo getInstance(Asn1Node obj) {
        // A null argument returns null rather than throwing.
        if (obj != null) {
            SequenceParser parser = SequenceParser.getInstance(obj);
            PrivateKeyInfo result = new PrivateKeyInfo();
            // Elements are read strictly in schema order (version, algorithm, key, then optional
            // attributes); a missing required element makes nextElement throw, and a wrong type
            // makes the casts fail.
            Enumeration e = parser.getObjects();
            IntegerNode version = (IntegerNode) e.nextElement();
            // Only version 0 passes; for example, an encoded version of 1 throws here.
            if (version.getValue().intValue() != 0) {
                throw new IllegalArgumentException("wrong version for private key info");
            }
            result.algorithm = AlgorithmIdentifier.getInstance(e.nextElement());
            result.privateKey = OctetString.getInstance(e.nextElement());
            if (e.hasMoreElements()) {
                Asn1Primitive sequence = null;
                // A fourth element that is not a tagged object fails this cast with
                // ClassCastException.
                TaggedObject marker = (TaggedObject) e.nextElement();
                Asn1Encodable attrObject = marker.baseObject;
                Asn1Node attr;
                if (attrObject != null) {
                    attr = attrObject.toPrimitive();
                } else {
                    attr = null;
                }
                // With an explicit tag the base object is wrapped whole as one element of a new
                // node. With an implicit tag the base already holds the contents, so a primitive
                // is used as is and a parsed sequence has its elements copied.
                if (marker.explicit) {
                    if (marker instanceof ImplicitTagMarker) {
                        sequence = new ImplicitSequence(attr);
                    } else {
                        ExplicitTaggedSequence set = new ExplicitTaggedSequence(attr, 1);
                        set.cachedLength = -1;
                        sequence = set;
                    }
                } else {
                    if (attr instanceof Asn1Primitive) {
                        sequence = (Asn1Primitive) attr;
                    } else if (attr instanceof SequenceParser) {
                        SequenceParser parser1 = (SequenceParser) attr;
                        // As in the explicit branch, an ImplicitTagMarker yields an
                        // ImplicitSequence and any other marker yields an ExplicitTaggedSequence.
                        if (marker instanceof ImplicitTagMarker) {
                            sequence = new ImplicitSequence(parser1.toArray(), false);
                        } else {
                            ExplicitTaggedSequence set = new ExplicitTaggedSequence(parser1.toArray(), false, 1);
                            set.cachedLength = -1;
                            sequence = set;
                        }
                    } else {
                        // Any other base type ends here, including a null base object under an
                        // implicit tag.
                        throw new IllegalArgumentException("unknown object in getInstance: "
                                + marker.getClass().getName());
                    }
                }
                result.attributes = sequence;
            }
            return result;
        } else {
            return null;
        }
    }

    /**
     * Constructor for a PrivateKeyInfo.
     *
     * @param algorithm the algorithm type that the key belongs to.
     * @param privateKey the actual key data, in DER encoding.
     **/
    public PrivateKeyInfo(
            AlgorithmIdentifier algorithm,
            Asn1Object privateKey)
            throws IOException {
        // The key object is converted to its primitive form and DER-encoded, so the stored octets
        // are DER however the object was built; an encoding failure propagates as IOException.
        this.privateKey = new OctetStringNode(privateKey.toPrimitive().getEncoded("DER"));
        this.algorithm = algorithm;
        this.attributes = null;
    }

    /**
     * Leaves every field null so that getInstance can fill them in.
     */
    public PrivateKeyInfo() {}

    // Parses the wrapped private key octets.
    public Asn1Node parsePrivateKey()
            throws IOException {
        // For an instance built by the two-argument constructor, this reparses the DER bytes
        // written there.
        return Asn1Node.fromByteArray(privateKey.getOctets());
    }

    @Override
    public Asn1Node toPrimitive() {
        EncodableVector v = new EncodableVector(7);

        // The version is always written as 0, the only value getInstance accepts.
        v.add(new IntegerNode(0L));
        v.add(algorithm);
        v.add(privateKey);

        if (attributes != null) {
            // Attributes go under the schema's [0] tag; without them the sequence holds only the
            // three required elements.
            v.add(new DerTaggedNode(false, 0, attributes, 0));
        }

        return new SequenceNode(v, 0);
    }
}
