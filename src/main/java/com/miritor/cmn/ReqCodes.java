/*
 * Integer request codes shared across screens; the media picker codes sit in the 300 range, and
 * NONE is -1.
 */
package com.miritor.cmn;

public interface ReqCodes {
    public static final int NONE = -1;
    public static final int REGIST = 101;
    public static final int COUNTRY = 201;

    public static final int CAMERA_IMAGE = 301;
    public static final int CAMERA_VIDEO = 302;
    public static final int GALLERY_IMAGE = 303;
    public static final int GALLERY_VIDEO = 304;
    public static final int VOICE = 305; 
    public static final int CROP = 306; 

    public static final int ADD_MEMBER_TO_CHATROOM = 307;
}
