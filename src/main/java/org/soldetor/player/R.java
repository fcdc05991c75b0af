package org.soldetor.player;

public final class R {

    private R() {
    }

    public static final class color {
        public static int lts_blue = 0x7f020001;
        public static int lts_dark = 0x7f020002;
        public static int lts_light = 0x7f020003;
        public static int lts_panel = 0x7f020004;

        private color() {
        }
    }

    public static final class drawable {
        public static int flag_md = 0x7f040000;
        public static int tv_banner = 0x7f04000d;
        public static int tv_login_button_background = 0x7f04000e;
        public static int tv_login_field_background = 0x7f04000f;

        private drawable() {
        }
    }

    public static final class id {
        public static int accountStatusTextView = 0x7f050000;
        public static int backButton = 0x7f050009;
        public static int backFromBrowseChannelsButton = 0x7f05000a;
        public static int backFromBrowseStatesButton = 0x7f05000b;
        public static int backToDevicesButton = 0x7f05000c;
        public static int browseChannelListContainer = 0x7f05000f;
        public static int browseChannelScrollView = 0x7f050010;
        public static int browseChannelStatusTextView = 0x7f050011;
        public static int browseChannelTitleTextView = 0x7f050012;
        public static int browseChannelsButton = 0x7f050013;
        public static int browseStateListContainer = 0x7f050014;
        public static int browseStateStatusTextView = 0x7f050015;
        public static int channelListContainer = 0x7f05001a;
        public static int channelStatusTextView = 0x7f05001b;
        public static int channelTitleTextView = 0x7f05001c;
        public static int chooseDvrButton = 0x7f05001d;
        public static int cleanupButton = 0x7f05001f;
        public static int copyDiagnosticsButton = 0x7f050022;
        public static int deviceListContainer = 0x7f050023;
        public static int deviceStatusTextView = 0x7f050024;
        public static int diagnosticsScrollView = 0x7f050025;
        public static int diagnosticsTextView = 0x7f050026;
        public static int directDataChannelProofButton = 0x7f050027;
        public static int directDataChannelSampleButton = 0x7f050028;
        public static int dvrContentContainer = 0x7f050029;
        public static int dvrDeviceChoiceContainer = 0x7f05002a;
        public static int dvrForwardButton = 0x7f05002b;
        public static int dvrGuideGridHost = 0x7f05002c;
        public static int dvrGuideTabButton = 0x7f05002d;
        public static int dvrNativeVlcVideoLayout = 0x7f05002e;
        public static int dvrPlayPauseButton = 0x7f05002f;
        public static int dvrPlaybackControls = 0x7f050030;
        public static int dvrPlaybackHeader = 0x7f050031;
        public static int dvrPlayerElapsedTextView = 0x7f050032;
        public static int dvrPlayerProgressBar = 0x7f050033;
        public static int dvrPlayerRoot = 0x7f050034;
        public static int dvrPlayerStatusTextView = 0x7f050035;
        public static int dvrPlayerTitleTextView = 0x7f050036;
        public static int dvrPlayerTotalTextView = 0x7f050037;
        public static int dvrRecordingsTabButton = 0x7f050038;
        public static int dvrRemoteRenderer = 0x7f050039;
        public static int dvrRewindButton = 0x7f05003a;
        public static int dvrScrollView = 0x7f05003b;
        public static int dvrStatusTextView = 0x7f05003c;
        public static int dvrSubtitleTextView = 0x7f05003d;
        public static int favoritesButton = 0x7f050040;
        public static int favoritesListContainer = 0x7f050041;
        public static int favoritesScrollView = 0x7f050042;
        public static int favoritesStatusTextView = 0x7f050043;
        public static int favoritesTitleTextView = 0x7f050044;
        public static int homeStatusTextView = 0x7f050049;
        public static int initWebRtcButton = 0x7f05004d;
        public static int lanLiveUrlEditText = 0x7f05004f;
        public static int loginButton = 0x7f050053;
        public static int loginScrollView = 0x7f050054;
        public static int loginStatusTextView = 0x7f050055;
        public static int mockButton = 0x7f050057;
        public static int myDevicesButton = 0x7f050058;
        public static int nativePlayerProofButton = 0x7f050059;
        public static int nativeVlcVideoLayout = 0x7f05005a;
        public static int navBrowseButton = 0x7f05005b;
        public static int navDevicesButton = 0x7f05005c;
        public static int navDvrButton = 0x7f05005d;
        public static int navFavoritesButton = 0x7f05005e;
        public static int navSettingsButton = 0x7f05005f;
        public static int passwordEditText = 0x7f050065;
        public static int pickMpegTsSampleButton = 0x7f050066;
        public static int playLanLiveProofButton = 0x7f050067;
        public static int playerConsumerBackTextView = 0x7f050068;
        public static int playerConsumerChannelTextView = 0x7f050069;
        public static int playerConsumerDescriptionTextView = 0x7f05006a;
        public static int playerConsumerOverlay = 0x7f05006b;
        public static int playerConsumerProgramTextView = 0x7f05006c;
        public static int playerConsumerStatusTextView = 0x7f05006d;
        public static int playerDataChannelProofControlsLayout = 0x7f05006e;
        public static int playerLanLiveProofControlsLayout = 0x7f05006f;
        public static int playerNativeProofControlsLayout = 0x7f050070;
        public static int playerOverlayTextView = 0x7f050071;
        public static int playerPrimaryControlsLayout = 0x7f050072;
        public static int playerSecondaryControlsLayout = 0x7f050073;
        public static int playerVideoFrame = 0x7f050074;
        public static int playerVideoTapSurface = 0x7f050075;
        public static int refreshBrowseChannelsButton = 0x7f050077;
        public static int refreshBrowseStatesButton = 0x7f050078;
        public static int refreshChannelsButton = 0x7f050079;
        public static int refreshDevicesButton = 0x7f05007a;
        public static int refreshDvrButton = 0x7f05007b;
        public static int refreshFavoritesButton = 0x7f05007c;
        public static int remoteRenderer = 0x7f05007d;
        public static int serverUrlEditText = 0x7f050084;
        public static int settingsButton = 0x7f050085;
        public static int settingsCheckTvUpdatesButton = 0x7f050086;
        public static int settingsSignOutButton = 0x7f050087;
        public static int settingsTvUpdateStatusTextView = 0x7f050088;
        public static int settingsTvVersionTextView = 0x7f050089;
        public static int shareDiagnosticsButton = 0x7f05008a;
        public static int statsSnapshotButton = 0x7f05008c;
        public static int staySignedInCheckBox = 0x7f05008e;
        public static int staySignedInStatusTextView = 0x7f05008f;
        public static int toggleDiagnosticsButton = 0x7f05009d;
        public static int useMockChannelsButton = 0x7f05009f;
        public static int usernameEditText = 0x7f0500a0;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_browse_channel = 0x7f070000;
        public static int activity_browse_state = 0x7f070001;
        public static int activity_channel_list = 0x7f070002;
        public static int activity_device_list = 0x7f070003;
        public static int activity_dvr = 0x7f070004;
        public static int activity_dvr_player = 0x7f070005;
        public static int activity_favorites = 0x7f070006;
        public static int activity_home = 0x7f070007;
        public static int activity_login = 0x7f070008;
        public static int activity_player = 0x7f070009;
        public static int activity_settings = 0x7f07000a;
        public static int view_main_navigation = 0x7f07001d;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher_tv = 0x7f080000;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f090000;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_SoldeTorPlayer = 0x7f0a000a;
        public static int Theme_SoldeTorTv = 0x7f0a000b;

        private style() {
        }
    }
}
