// Stand-in for the TRTC real-time SDK (a device and cloud service that can't run here): call statistics.
package com.tencent.trtc;

/**
 * No fields here, unlike the SDK's statistics class.
 */
public class TRTCStatistics {}
