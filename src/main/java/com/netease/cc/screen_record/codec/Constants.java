/*
 * String keys and integer codes shared by the screen recording codec. They name cover image
 * settings, recording display settings (size, dpi, fps, save path, orientation, filter and texture
 * flags) and three GLES request codes. The keys only match if both sides use the exact literals
 * defined here.
 */
package com.netease.cc.screen_record.codec;

public class Constants {

    /**
     * 封面文件存储相关
     */
    public final static String KEY_COVER_PATH = "path";
    public static int EVENT_COVER_RESULT = 201;
    public static final String KEY_COVER_IMAGE = "cover_image";
    public static final String KEY_COVER_SCALE = "scale";
    public static final String KEY_COVER_IMG_MODE = "mode";
    public static final int COVER_IMAGE_PNG = 0;
    public static final int COVER_IMAGE_JPG = 1;

    public final static String KEY_DISPLAY_OPTION = "display_option";    // 录屏屏幕设置
    public final static String KEY_DPI = "dpi";                          // 录屏dpi
    public final static String KEY_WIDTH = "width";                      // 录屏宽度
    public final static String KEY_HEIGHT = "height";                    // 录屏高度
    public final static String KEY_FPS = "fps";                          // 录屏帧率
    /**
     * The key string is move_path, not movie_path, so any reader must look the value up with
     * exactly this literal.
     */
    public final static String KEY_MOVIE_PATH = "move_path";             // 视频保存路径
    public final static String KEY_SCREEN_HEIGHT = "screen_height";      // 横竖屏相关参数
    public final static String KEY_SCREEN_WIDTH = "screen_width";
    public final static String KEY_IS_LUT = "isLut";                     // 自定义滤镜标识
    public final static String KEY_IS_EXT_TEXTURE = "isExtTexId";        // 外部纹理标识
    public final static String KEY_FRAME_INTERVAL = "frame_interval";    // 帧间隔

    /**
     * Gles相关参数
     */
    public final static int CC_RECORD_TEXTURE_ID = 256;
    public final static int CC_RECORD_RGBA_BUFFER = 257;
    public final static int CC_RECORD_GENERATE_EXT_TEX_ID = 258;
}
