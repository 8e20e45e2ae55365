package cn.com.bradenia.ihouse.gateway.asp;

import cn.com.bradenia.ihouse.util.Version;

/**
 * version compatible list
 */
public enum AspVersion {
	/**
	 * ASPV5E is a new version protocol which Asp codec is AspV5ECodec
	 */
	ASPV5E(new Version(0x5e, 0x5e), new AspV5ECodec()),
	
	/**
	 * ASPV1 is a old version protocol which Asp codec is AspV1Codec
	 */
	ASPV1(new Version(0x1, 0x0), new AspV1Codec());
	
	/** version information for AspVersion. */
	private final Version version;
	
	/**
	 * Each constant holds one codec instance shared by every caller, so a codec should keep no
	 * per-packet state.
	 */
	private final AspCodec codec;

	/**
	 * Constructor
	 */
	AspVersion(Version version, AspCodec codec) {
		this.version = version;
		this.codec = codec;
	}

	/**
	 * Gets the version of AspVersion enum.
	 *
	 * @return the version
	 */
	public Version getVersion() {
		return version;
	}

	public AspCodec getCodec() {
		return codec;
	}

	/**
	 * Find an AspVersion's instance which's version is compatible to the version argument.
	 * If there is no AspVersion's instance which is consistent to argument, function will return null
	 *
	 * @param version the version is gaven to find a AspVersion's instance
	 * @return the AspVersion's instance
	 */
	public static AspVersion find(Version version) {
		// Constants are tried in declaration order and the first compatible one wins, so ASPV5E is
		// checked before ASPV1. Reordering them changes which codec serves a version both accept.
		// Returns null when none match.
		for (AspVersion aspVersion : AspVersion.values()) {
			if(aspVersion.version.isCompatiable(version)) {
				return aspVersion;
			}
		}
		
		return null;
	}
}
