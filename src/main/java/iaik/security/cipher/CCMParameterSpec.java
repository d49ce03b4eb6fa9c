package iaik.security.cipher;

import iaik.security.random.SecRandom;

import java.security.InvalidAlgorithmParameterException;
import java.security.spec.AlgorithmParameterSpec;

/**
 * CCM parameter specification.
 */
public class CCMParameterSpec implements AlgorithmParameterSpec {

	
	/** Additional Associated Data. */
	private byte[] associatedData;

	/** The nonce. */
	private byte[] nonce;

	/** The MAC length. */
	private int macLength;
	
	/** Length of the input. */
	private long inputLength;
	
	/**
	 * Create a new <code>CCMParameterSpec</code> with a random nonce and the
	 * default MAC length.
	 * 
	 * @throws InvalidAlgorithmParameterException
	 *             if the parameters are invalid
	 */
	public CCMParameterSpec() throws InvalidAlgorithmParameterException {
		// Unknown input length, default MAC length and a random nonce.
		this(-1L, null, null, -1);
	}

	/**
	 * Create a new <code>CCMParameterSpec</code> with the default MAC length.
	 * 
	 * @param inputLength
	 *            length of the input
	 * @param aad
	 *            the Additional Associated Data.
	 * @param nonce
	 *            the nonce
	 * @throws InvalidAlgorithmParameterException
	 *             if the parameters are invalid
	 */
	public CCMParameterSpec(long inputLength, byte[] aad, byte[] nonce)
			throws InvalidAlgorithmParameterException {
		this(inputLength, aad, nonce, -1);
	}
	
	/**
	 * Create a new <code>CCMParameterSpec</code>.
	 * 
	 * @param inputLength
	 *            length of the input
	 * @param aad
	 *            the Additional Associated Data.
	 * @param nonce
	 *            the nonce
	 * @param macLength
	 *            length of the MAC
	 * @throws InvalidAlgorithmParameterException
	 *             if the parameters are invalid
	 */
	public CCMParameterSpec(long inputLength, byte[] aad, byte[] nonce, int macLength)
			throws InvalidAlgorithmParameterException {

		this.associatedData = aad;
		this.nonce = nonce;		
		this.macLength = macLength;
		this.inputLength = inputLength;
		
		// A null or empty nonce gets a random one, so the caller must read it back with getNonce()
		// to decrypt.
		if (this.nonce == null || this.nonce.length == 0) {
			// A known length below Integer.MAX_VALUE fits the 4 length bytes an 11-byte nonce
			// leaves. Otherwise a 7-byte nonce leaves 8 length bytes.
			if ((inputLength > -1L) && (inputLength < Integer.MAX_VALUE)) {
				// if possible use largest nonce possible for given input length
				this.nonce = new byte[15 - 4];
			} else {
				// use the smallest one. Would be best for rare long
				// inputs
				this.nonce = new byte[15 - 8];
			}
			SecRandom.getDefault().nextBytes(this.nonce);
		} else if ((this.nonce.length < 15 - 8) || (this.nonce.length > 15 - 2)) {
			throw new InvalidAlgorithmParameterException("nonce length not between 7 and 13 bytes!");
		}
		
		// -1 selects the default MAC length of 12 bytes. It is set first, since the length limit
		// below subtracts it.
		if (this.macLength == -1) {
			this.macLength = 12;
		} else if ((this.macLength < 4) || (this.macLength > 16)) {
			throw new InvalidAlgorithmParameterException("Specified MAC-length not between 4 and 16 bytes!");
		}
		// -1 marks an unknown input length, and no limit is checked.
		if(this.inputLength != -1) {
			if(this.inputLength < -1) {
				throw new InvalidAlgorithmParameterException("invalid value for inputLength");
			}
			
			// The length field takes the bytes the nonce leaves free, so the limit is 2^(8*(15 -
			// nonce length)) - 1. A 13-byte nonce allows 65535 and an 11-byte nonce allows 2^32 -
			// 1. For a 7-byte nonce the double exceeds the long range and the cast yields
			// Long.MAX_VALUE.
			long maxLength = (long) (Math.pow(2, 8 * (15 - this.nonce.length)) - 1);
			if((this.inputLength - this.macLength) > maxLength) {
				throw new InvalidAlgorithmParameterException("parameter inputLength or nonce too long");
			}			
		}
	}

	/**
	 * Create a new <code>CCMParameterSpec</code> without input length and with
	 * the default MAC length.
	 * 
	 * @param aad
	 *            the Additional Associated Data.
	 * @param nonce
	 *            the nonce
	 * @throws InvalidAlgorithmParameterException
	 *             if the parameters are invalid
	 */
	public CCMParameterSpec(byte[] aad, byte[] nonce) throws InvalidAlgorithmParameterException {
		this(-1, aad, nonce, -1);
	}
	
	/**
	 * Create a new <code>CCMParameterSpec</code> without input length.
	 * 
	 * @param aad
	 *            the Additional Associated Data.
	 * @param nonce
	 *            the nonce
	 * @param macLength
	 *            length of the MAC
	 * @throws InvalidAlgorithmParameterException
	 *             if the parameters are invalid
	 */
	public CCMParameterSpec(byte[] aad, byte[] nonce, int macLength) throws InvalidAlgorithmParameterException {
		this(-1, aad, nonce, macLength);
	}
	
	/**
	 * Get the additional associated data which has been supplied here.
	 * 
	 * @return The Additional Associated Data.
	 */
	public byte[] getAssociatedData() {
		return this.associatedData;
	}

	
	/**
	 * Get the length of the input data.
	 * 
	 * @return length of input data
	 */
	public long getInputLength() {
		return inputLength;
	}
	
	/**
	 * return the MAC length.
	 * 
	 * @return The MAC length
	 */
	public int getMacLength() {
		return this.macLength;
	}

	/**
	 * return the Nonce.
	 * 
	 * @return The Nonce
	 */
	public byte[] getNonce() {
		// The held array is returned, so changes to it alter this spec.
		return this.nonce;
	}

	/**
	 * Sets the length of the input data.
	 *  
	 * @param inputLength input length
	 * @throws InvalidAlgorithmParameterException if inputLength is invalid or too many bytes will be processed
	 */
	public void setInputLength(long inputLength) throws InvalidAlgorithmParameterException {
				
		// The value is stored only once it is checked, so a rejected value leaves the old one.
		// Unlike the constructor, -1 is rejected here.
		if(inputLength < 0) {
			throw new InvalidAlgorithmParameterException("invalid value for inputLength");
		}
		
		long maxLength = (long) (Math.pow(2, 8 * (15 - nonce.length)) - 1);
		if((inputLength - this.macLength) > maxLength) {
			throw new InvalidAlgorithmParameterException("parameter inputLength or nonce too long");
		}			
		this.inputLength = inputLength;
	}


	/**
	 * Set length of MAC.
	 * 
	 * @param macLength
	 *            length of the MAC
	 * @throws InvalidAlgorithmParameterException
	 *             if the MAC length is not between 4 and 16 bytes
	 */
	public void setMacLength(int macLength) throws InvalidAlgorithmParameterException {
	
		// The value is stored before it is checked, so a rejected value stays set.
		this.macLength = macLength;
		
		if ((this.macLength < 4) || (this.macLength > 16)) {
			throw new InvalidAlgorithmParameterException("Specified MAC-length not between 4 and 16 bytes!");
		}
	}
	
}
