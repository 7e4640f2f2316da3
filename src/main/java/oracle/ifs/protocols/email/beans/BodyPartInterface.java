package oracle.ifs.protocols.email.beans;

/**
 * Marks a MIME body part of a stored message; BodyPart is the one implementation. It adds no
 * methods.
 */
public interface BodyPartInterface
{
}
