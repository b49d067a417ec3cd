/*
 * Groups the integer codes of a messaging protocol into nested holder classes, one numbering space
 * per class, named as MSG_TYPE.CMD.VIEWER_REQUEST and the like. The holders carry no methods or
 * mutable state; every member is a static final int set from a literal, so the compiler inlines
 * each value into the code that uses it, and a changed number only reaches callers that are
 * recompiled. A value means something only together with its group, since the same number names
 * different things in different groups.
 */
package com.obnebex.novods;

/**
 * Only an outer namespace: it declares no fields or methods of its own, and the nested groups are
 * inner (non-static) classes, which Java still lets hold constant static final fields.
 */
public class MSG_TYPE {

    /**
     * Package-private, unlike the other groups, so only code in com.obnebex.novods can name these
     * states. STATE and CMD are separate numbering spaces: VIEWER_REQUEST is 2 in both, but
     * VIEWER_DENIED is 4 here and 0x03 in CMD.
     */
    final class STATE
    {
        /**
         * Zero is also the default of any int field or array slot, so a state that was never
         * assigned reads as RECORD_NEW.
         */
        public static final int RECORD_NEW = 0;
        public static final int RECORD_REMOVE = 1;

        /**
         * Moderator states take 10 to 13 and 14 to 24, while viewer states sit below 10; nothing
         * enforces uniqueness, so check the whole group for a free number before adding one.
         */
        public static final int MODERATOR_REQUEST = 10;
        public static final int WAIT_MODERATOR_APPROVE = 11;
        public static final int MODERATOR_DENIED = 12;
        public static final int MODERATOR_APPROVED = 13;

        /**
         * Viewer values are not in declaration order (2, 6, 3, 4, 5, 8, 9), so reading top to
         * bottom does not give the numeric sequence.
         */
        public static final int VIEWER_REQUEST = 2;
        public static final int WAIT_VIEWER_APPROVE = 6;
        public static final int VIEWER_PENDING = 3;
        public static final int VIEWER_DENIED = 4;
        public static final int VIEWER_APPROVED = 5;
        public static final int VIEWER_RELEASE = 8;
        public static final int WAIT_VIEWER_RELEASE = 9;

        public static final int MODERATOR_HOLDER = 14;
        public static final int MODERATOR_RELEASE = 15;
        public static final int MODERATOR_RELEASED= 16;
        public static final int MODERATOR_VIEWER_REQUEST = 17;
        public static final int MODERATOR_HOLDER_VIEWER_PENDING = 18;
        public static final int MODERATOR_HOLDER_VIEWER_APPROVED = 19;
        public static final int MODERATOR_HOLDER_VIEWER_HOLDER = 20;
        public static final int MODERATOR_HOLDER_VIEWER_RELEASE = 21;
        public static final int MODERATOR_APPROVED_VIEWER_HOLDER = 22;
        public static final int MODERATOR_RELEASE_VIEWER_HOLDER = 23;
        public static final int MODERATOR_RELEASED_VIEWER_HOLDER = 24;

        /**
         * Declared apart from the other viewer states but numbered 7, the slot between
         * WAIT_VIEWER_APPROVE 6 and VIEWER_RELEASE 8.
         */
        public static final int VIEWER_HOLDER = 7;

        /**
         * 25 and 26 continue directly after MODERATOR_RELEASED_VIEWER_HOLDER at 24.
         */
        public static final int WAIT_MODERATOR_VIEWER_APPROVE = 25;

        public static final int READY_FOR_DISPLAY_SCREENSHOT = 26;

        /**
         * Two parallel runs of four: VIEWER_HOLDER_n is 26 + n and MODERATOR_VIEWER_HOLDER_n is 30
         * + n, e.g. VIEWER_HOLDER_3 = 29 and MODERATOR_VIEWER_HOLDER_3 = 33.
         */
        public static final int VIEWER_HOLDER_1 = 27;
        public static final int VIEWER_HOLDER_2 = 28;
        public static final int VIEWER_HOLDER_3 = 29;
        public static final int VIEWER_HOLDER_4 = 30;
        public static final int MODERATOR_VIEWER_HOLDER_1 = 31;
        public static final int MODERATOR_VIEWER_HOLDER_2 = 32;
        public static final int MODERATOR_VIEWER_HOLDER_3 = 33;
        public static final int MODERATOR_VIEWER_HOLDER_4 = 34;

        /**
         * Queries and online flags sit apart at 80 to 83, well above the session states.
         */
        public static final int GET_ACTIVE_USER_NAME = 80;
        public static final int GET_MODERATOR_NAME = 81;

        public static final int VIEWER_IS_ONLINE = 82;
        public static final int MENU_IS_ONLINE = 83;

        /**
         * These step by one from 100, giving each action its in-progress and done form: START 100,
         * STARTING 101, STARTED 102, then STOP 103 to STOPPED 105. CMD numbers the same names
         * differently (CM_VIEWER_START is 0x3B there).
         */
        public static final int CM_VIEWER_START = 100;
        public static final int CM_VIEWER_STARTING = 101;
        public static final int CM_VIEWER_STARTED = 102;
        public static final int CM_VIEWER_STOP = 103;
        public static final int CM_VIEWER_STOPPING = 104;
        public static final int CM_VIEWER_STOPPED = 105;

        /**
         * Only some of these match CMD: CM_CONNECTION_REQUEST is 124 = 0x7C and CM_INVALID_CMD is
         * 127 = 0x7F in both, but CM_CONNECTION_APPROVAL is 125 here and 0x7E = 126 in CMD, and
         * 126 here is CM_VERSION_NOT_SUPPORTED.
         */
        public static final int CM_CONNECTION_REQUEST = 124;
        public static final int CM_CONNECTION_APPROVAL = 125;
        public static final int CM_VERSION_NOT_SUPPORTED = 126;
        public static final int CM_INVALID_CMD = 127;
    }
    /**
     * Command codes, all distinct and all within 0x00 to 0x7F, so each fits in the non-negative
     * range of a signed byte. Declaration order does not follow value order and runs such as 0x23
     * to 0x37 and 0x52 to 0x5E hold no code, so search the whole class before picking a new value.
     */
    public final class CMD
    {
        /**
         * Zero doubles as the int default, so an unset command field reads as KEEP_ALIVE.
         */
        public static final int KEEP_ALIVE = 0;

        public static final int REMOVE_REQUEST = 0x01;

        public static final int VIEWER_REQUEST = 0x02;
        public static final int VIEWER_DENIED = 0x03;
        public static final int VIEWER_APPROVED = 0x04;
        public static final int VIEWER_STARTED = 0x05;
        public static final int VIEWER_RELEASE = 0x06;
        public static final int VIEWER_RELEASED = 0x07;

        public static final int MODERATOR_REQUEST = 0x08;
        public static final int MODERATOR_DENIED = 0x09;
        public static final int MODERATOR_APPROVED = 0x0A;
        public static final int MODERATOR_RELEASE = 0x0B;
        public static final int MODERATOR_RELEASED = 0x0C;
        public static final int MODERATOR_VIEWER_REQUEST = 0x0D;
        /**
         * APPROVED (0x0F) is declared ahead of PENDING (0x0E); the numbers, not the order, are
         * what count.
         */
        public static final int MODERATOR_VIEWER_APPROVED = 0x0F;
        public static final int MODERATOR_VIEWER_PENDING = 0x0E;
        public static final int MODERATOR_VIEWER_STARTED = 0x10;
        public static final int MODERATOR_VIEWER_RELEASE = 0x11;
        public static final int MODERATOR_VIEWER_RELEASED = 0x12;
        public static final int MODERATOR_VIEWER_STATE_CHANGE = 0x13;
        /**
         * The broadcast pair sits at 0x17 and 0x18, above 0x14 to 0x16, which are declared below
         * it.
         */
        public static final int MODERATOR_BROADCAST_REQUEST = 0x17;
        public static final int MODERATOR_BROADCAST_APPROVED = 0x18;

        public static final int VIEWER_DATA_CONNECTION_FAILURE = 0x14;

        public static final int STREAMING_START = 0x15;
        public static final int STREAMING_STARTED = 0x16;

        /**
         * 0x19 to 0x1F are spread over the next few blocks in mixed order, each value still used
         * once.
         */
        public static final int CLIENT_STATUS_REFRESH = 0x1F;
        public static final int FULL_SCREEN_READY = 0x1E;

        public static final int READY_FOR_DISPLAY = 0x1A;
        public static final int NOT_READY_FOR_DISPLAY = 0x19;

        public static final int SCREENSHOT_REQUEST = 0x1B;
        public static final int SCREENSHOT_RESPONSE = 0x1C;
        public static final int SPLIT_SCREEN_READY = 0x1D;

        public static final int REQUEST_CANCELLED = 0x20;
        public static final int REQUEST_SESSION_END = 0x21;

        public static final int SCREEN_LOCK_UNLOCK = 0x22;

        /**
         * 0x42 to 0x51 run in value order, one code each, from audio streaming through
         * UPLOAD_DATA.
         */
        public static final int AUDIO_STREAMING_ENABLE = 0x42;
        public static final int AUDIO_STREAMING_DISABLE = 0x43;

        public static final int PIN_REQUIRED = 0x44;
        public static final int PIN_NOT_REQUIRED = 0x45;

        public static final int SCREEN_RESOLUTION = 0x46;
        public static final int NETWORK_MODE = 0x47;

        public static final int PIN_VALUE = 0x48;

        public static final int SETTINGS_PASSWORD = 0x49;

        public static final int PLAY_VIDEO = 0x4A;
        public static final int PLAY_YOUTUBE = 0x4B;

        public static final int YOUTUBE_HTTP_STREAMING_SETUP = 0x4C;
        public static final int STREAMING_PLAY_TIME_UPDATE = 0x4D;
        public static final int CONNECT_SESSION_INFO = 0x4E;

        public static final int NOVO_PASSWORD_RESET = 0x4F;

        public static final int NOVO_CONFIGURATION = 0x50;

        public static final int UPLOAD_DATA = 0x51;

        /**
         * STOP_PRESENTATION opens the 0x38 to 0x41 run, declared out of order: PAUSE 0x39 and
         * RESUME 0x3A appear after 0x3B to 0x41.
         */
        public static final int STOP_PRESENTATION = 0x38;

        public static final int CM_VIEWER_START = 0x3B;
        public static final int CM_VIEWER_STARTED = 0x3C;
        public static final int CM_VIEWER_STOP = 0x3D;
        public static final int CM_VIEWER_STOPPED = 0x3E;

        public static final int CM_VIEWER_USER_TERMINATE = 0x3F;
        public static final int CM_VIEWER_USER_TERMINATED = 0x40;
        public static final int CM_VIEWER_STREAMING_FAILED = 0x41;

        public static final int MIRACAST_AIRPLAY_SETUP = 0x65;

        public static final int CM_VIEWER_RESUME = 0x3A;
        public static final int CM_VIEWER_PAUSE = 0x39;

        /**
         * 0x66 to 0x78 follow, with 0x67 declared before 0x66 and 0x68 onward in value order.
         */
        public static final int REQUEST_TEACHER_PRIORITY = 0x67;

        public static final int UPLOAD_CUSTOMER_LOGO = 0x66;

        public static final int UPLOAD_GROUP_DATA_V2 = 0x68;

        public static final int POLLING_VOTING_V2 = 0x69;
        public static final int PREVIEW_DATA = 0x6A;

        public static final int FILE_SHARING_DATA = 0x6B;

        public static final int POLLING_VOTING = 0x6C;

        public static final int UPLOAD_GROUP_DATA = 0x6D;

        public static final int RVA_ENTERPRISE_V2 = 0x6E;
        public static final int RVA_EDUCATION = 0x6F;
        public static final int QR_CODE_IMAGE = 0x70;

        public static final int RVA_UPGRADE = 0x71;
        public static final int DISPLAY_SETTING = 0x72;
        public static final int DISPLAY_LANGUAGE = 0x73;
        public static final int RVA_VERSION = 0x74;
        public static final int BSP_VERSION = 0x75;
        public static final int NVC_MODEL = 0x76;
        public static final int DEVICE_NAME = 0x77;
        public static final int WIFI_SETTING = 0x78;

        /**
         * The 0x79 to 0x7F block fills the top of the range; 0x7F is the largest code in the
         * group.
         */
        public static final int CM_STATUS = 0x7D;
        public static final int CM_INVALID_CMD = 0x7F;

        public static final int CM_CONNECTION_REQUEST = 0x7C;
        public static final int CM_RECONNECTION_ALLOWED = 0x7B;

        public static final int CM_RESET_RVA = 0x79;
        public static final int CM_RESET_DEVICE = 0x7A;

        public static final int CM_CONNECTION_APPROVAL = 0x7E;

        /**
         * 0x5F to 0x64 are declared here, after the 0x7x codes, in mixed order.
         */
        public static final int ANNOTATION = 0x61;

        public static final int BROADCAST_MSG = 0x5F;

        public static final int RESPONDER = 0x60;

        public static final int URL_SHARING = 0x62;

        public static final int REMOTE_MOUSE_CONTROL = 0x63;

        public static final int REMOTE_CONTROL = 0x64;
    }
    /**
     * Counts from 0 in enable/disable pairs: each even value enables and the next odd one
     * disables, e.g. ENABLE_AIRPLAY 2 and DISABLE_AIRPLAY 3; 4 to 7 keep the same
     * Miracast-then-AirPlay alternation.
     */
    public final class CAST_CMD
    {
        public static final int ENABLE_MIRACAST = 0;
        public static final int DISABLE_MIRACAST = 1;
        public static final int ENABLE_AIRPLAY = 2;
        public static final int DISABLE_AIRPLAY = 3;
        public static final int NOT_IN_MIRACAST_MODE = 4;
        public static final int NOT_IN_AIRPLAY_MODE = 5;
        public static final int NOT_SUPPORT_MULTI_USER_ON_MIRACAST = 6;
        public static final int NOT_SUPPORT_MULTI_USER_ON_AIRPLAY = 7;
    }
    /**
     * Playback codes are contiguous from 0 to 12 with no gaps, and 0 is START, the int default.
     */
    public final class PLAY_CMD
    {
        public static final int START = 0;
        public static final int PLAY = 1;
        public static final int PAUSE = 2;
        public static final int RESUME = 3;
        public static final int FORWARD = 4;
        public static final int REVERSE = 5;
        public static final int EXIT = 6;
        public static final int FAST_FORWARD = 7;
        public static final int FAST_REVERSE = 8;
        public static final int UNKNOWN_ERROR = 9;
        public static final int READY_TO_SHOW = 10;
        public static final int YOUTUBE_READY_TO_SHOW = 11;
        public static final int VIDEO_READY_TO_SHOW = 12;
    }
    /**
     * Three modes, 0 to 2; an unset int reads as CLIENT_MODE.
     */
    public final class WIFI_MODE
    {
        public static final int CLIENT_MODE = 0;
        public static final int HOTSPOT = 1;
        public static final int WIFI_OFF = 2;
    }
    /**
     * Request/response pairs: REQUEST 0 and RESPONSE 1 for ordinary data, BIG_DATA_REQUEST 3 and
     * BIG_DATA_RESPONSE 4 for the large variant, with STOP 2 between them.
     */
    public final class POLLING_CMD
    {
        public static final int REQUEST = 0;
        public static final int RESPONSE = 1;
        public static final int STOP = 2;
        public static final int BIG_DATA_REQUEST = 3;
        public static final int BIG_DATA_RESPONSE = 4;
    }
    /**
     * Two ranges: 0 to 10 for actions and replies, then 20 to 22 for availability, leaving 11 to
     * 19 unassigned.
     */
    public final class ANNOTATION_CMD_STATE
    {
        public static final int REQUEST_START = 0;
        public static final int REQUEST_END = 1;
        public static final int REQUEST_APPROVED = 2;
        public static final int REQUEST_DENIED = 3;
        public static final int SCREEN_LOCK = 4;
        public static final int SCREEN_UNLOCK = 5;
        public static final int TURN_ON = 6;
        public static final int TURN_OFF = 7;
        public static final int SHARE = 8;
        public static final int SCREENSHOT = 9;
        public static final int NO_PERMISSION = 10;

        public static final int IN_USE = 20;
        public static final int AVAILABLE = 21;
        public static final int NOT_AVAILABLE = 22;
    }

    /**
     * Views numbered 0 to 5, with 0 the home view.
     */
    public final class VIEW_TYPE
    {
        public static final int VIEW_TYPE_HOME = 0;
        public static final int VIDEO_VIEW_FULL = 1;
        public static final int IMAGE_VIEW_FULL = 2;
        public static final int IMAGE_VIEW_SPLIT = 3;
        public static final int MIRACAST_VIEW_FULL = 4;
        public static final int AIRPLAY_VIEW_FULL = 5;
    }
    /**
     * Unrelated to the CMD codes of similar name: RVA_ENTERPRISE_V2 is 0x6E and RVA_EDUCATION 0x6F
     * there, against 2 and 1 here.
     */
    public final class RVA_EDITION
    {
        public static final int ENTERPRISE = 0;
        public static final int EDUCATION = 1;
        public static final int ENTERPRISE_V2 = 2;
    }
    public final class RVA_MODEL
    {
        public static final int B310 = 0;
        public static final int B360 = 1;
        public static final int CN360S = 2;
        public static final int T336 = 3;
        public static final int B380 = 4;
    }
    /**
     * NODEFINE at 0 is also what an int field holds before it is set.
     */
    public final class CLIENTTYPE
    {
        public static final int NODEFINE = 0;
        public static final int VIEWER = 1;
        public static final int MENU = 2;
        public static final int DSA = 3;
        public static final int TABLET = 4;
    }
    /**
     * SUCCESS is 0, so a zero-initialised status reads as success. Past FAIL 1 the results pair
     * up, mostly success then fail (2/3, 6/7, 8/9, 10/11, 12/13), but moderator requests reverse
     * it with FAIL 4 and SUCCESS 5, so parity alone does not tell success from failure.
     */
    public final class STATUSCODE
    {
        public static final int SUCCESS = 0;
        public static final int FAIL = 1;
        public static final int UPLOAD_GROUP_FILE_SUCCESS = 2;
        public static final int UPLOAD_GROUP_FILE_FAIL = 3;
        public static final int MODERATOR_REQUEST_FAIL = 4;
        public static final int MODERATOR_REQUEST_SUCCESS = 5;
        public static final int REMOVE_GROUP_SUCCESS = 6;
        public static final int REMOVE_GROUP_FAIL = 7;
        public static final int SET_SETTINGS_PASSWD_SUCCESS = 8;
        public static final int SET_SETTINGS_PASSWD_FAIL = 9;
        public static final int UPLOAD_VOTING_DATA_SUCCESS = 10;
        public static final int UPLOAD_VOTING_DATA_FAIL = 11;
        public static final int UPLOAD_DATA_SUCCESS = 12;
        public static final int UPLOAD_DATA_FAIL = 13;
    }
    /**
     * Numbered 0 to 9 in declaration order, with 0 being NOT_STARTED, the value an unset int
     * already holds.
     */
    public final class DOWNLOADSTATUS
    {
        public static final int UPGRADE_MSG_NOT_STARTED =0;
        public static final int UPGRADE_MSG_START =1;
        public static final int UPGRADE_MSG_NO_INTERNET =2;
        public static final int UPGRADE_MSG_UPGRADE_AVAILABLE =3;
        public static final int UPGRADE_MSG_UPGRADE_UNAVAILABLE =4;
        public static final int UPGRADE_MSG_DOWNLOAD_IN_PROGRESS =5;
        public static final int UPGRADE_MSG_DOWNLOAD_COMPLETED =6;
        public static final int UPGRADE_MSG_DOWNLOAD_ERROR = 7;
        public static final int UPGRADE_MSG_INSTALL = 8;
        public static final int UPGRADE_MSG_REBOOT = 9;
    }
    /**
     * Separate from STATUSCODE: UPLOAD_GROUP_FILE_FAIL is 9 here but 3 there, so a code has to be
     * read against the group it was sent as. 0 is UNKNOWN_ERROR.
     */
    public final class ERRORCODE
    {
        public static final int UNKNOWN_ERROR = 0;

        public static final int PIN_INVALID = 1;

        public static final int NOT_READY = 2;

        public static final int NO_PERMISSION = 3;

        public static final int NOT_FOUND = 4;

        public static final int SERVER_BUSY = 5;

        public static final int SERVER_NOT_FOUND = 6;

        public static final int RVA_IS_LATEST = 7;

        public static final int UNKNOWN_LANGUAGE_CODE = 8;

        public static final int UPLOAD_GROUP_FILE_FAIL = 9;

        public static final int NAME_NOT_IN_GROUP = 10;

        public static final int DUPLICATED_NAME_IN_GROUP = 11;

        public static final int UNKNOWN_DISPLAY_CODE = 12;

        public static final int REACH_MAX_NUMBER_USERS = 13;
    }
    /**
     * PASSWORD_CORRECT is 0, so a zero-initialised result reads as a correct password; the three
     * NO_PERMISSION values take 4 to 6.
     */
    public final class TEACHER_CREDENTIAL_CMD
    {
        public static final int PASSWORD_CORRECT = 0;
        public static final int PASSWORD_INCORRECT = 1;
        public static final int REQUEST = 2;
        public static final int PASSWORD_CHECK_ONLY = 3;
        public static final int NO_PERMISSION = 4;
        public static final int NO_PERMISSION_VOTING_ON = 5;
        public static final int NO_PERMISSION_TEACHER_ON = 6;
    }
    /**
     * Grouped in bands: 0 to 2 for status, tens for Miracast, twenties for AirPlay, forties for
     * home, fifties for cast, each band starting with the request, then SUCCESS at +1 and FAIL at
     * +2. The AirPlay band mirrors Miracast exactly ten higher, e.g. STOP_MIRACAST_FAIL 16 and
     * STOP_AIRPLAY_FAIL 26.
     */
    public final class REMOTE_CONTROL_CMD
    {
        public static final int STATUS_REQUEST = 0x00;
        public static final int NORMAL_MODE = 0x01;
        public static final int NORMAL_MODE_IN_USE = 0x02;

        public static final int START_MIRACAST = 10;
        public static final int START_MIRACAST_SUCCESS = 11;
        public static final int START_MIRACAST_FAIL = 12;
        public static final int MIRACAST_IN_USE = 13;
        public static final int STOP_MIRACAST = 14;
        public static final int STOP_MIRACAST_SUCCESS = 15;
        public static final int STOP_MIRACAST_FAIL = 16;
        public static final int NO_MIRACAST_FOUND = 17;
        public static final int NO_PERMISION_STOP_MIRACAST = 18;

        public static final int START_AIRPLAY = 20;
        public static final int START_AIRPLAY_SUCCESS = 21;
        public static final int START_AIRPLAY_FAIL = 22;
        public static final int AIRPLAY_IN_USE = 23;
        public static final int STOP_AIRPLAY = 24;
        public static final int STOP_AIRPLAY_SUCCESS = 25;
        public static final int STOP_AIRPLAY_FAIL = 26;
        public static final int NO_AIRPLAY_FOUND = 27;
        public static final int NO_PERMISION_STOP_AIRPLAY = 28;

        /**
         * Declared before the RVA_HOME band but numbered above it, 50 against 40.
         */
        public static final int ESS_CAST = 50;
        public static final int ESS_CAST_SUCCESS = 51;
        public static final int ESS_CAST_FAIL = 52;

        public static final int RVA_HOME = 40;
        public static final int RVA_HOME_SUCCESS = 41;
        public static final int RVA_HOME_FAIL = 42;
    }
    /**
     * Device types start at 1, so 0, the int default, matches no entry here.
     */
    public final class OS_DEV_TYPE
    {
        public static final int OS_WINDOWS_PC = 1;
        public static final int OS_MAC_PC = 2;
        public static final int OS_LINUX_PC = 3;
        public static final int OS_UNIX_PC = 4;
        public static final int OS_ANDROID_TABLET = 5;
        public static final int OS_ANDROID_PHONE = 6;
        public static final int OS_IOS_IPAD = 7;
        public static final int OS_IOS_PHONE = 8;
        public static final int OS_CHROME_PC = 9;
        public static final int OS_CHROME_APP_ON_WIN = 10;
        public static final int OS_CHROME_APP_ON_MAC = 11;
    }
}
