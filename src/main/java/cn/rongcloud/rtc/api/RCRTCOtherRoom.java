package cn.rongcloud.rtc.api;

/**
 * Another room joined from the main room (cross-room connection). It offers the shared room
 * contract only: its remote users and room attributes.
 */
public interface RCRTCOtherRoom extends RCRTCBaseRoom {
}
