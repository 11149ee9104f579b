/*
 * Compressed texture formats that FMTextureDetector can choose for a device.
 */
package si.rensabex;

public enum GLTextureType
{
	ETC1,
	ETC2,
	PVRTC,
	ATITC,
	S3TC,
	ASTC
};
