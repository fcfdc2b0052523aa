package www.glinkwin.com.glink.common;

/**
 * The same little-endian conversions, under the name the glink classes import.
 */
public class JCType extends www.vscomm.net.common.JCType {
}
