package reka.ecg.uploader;

public final class R {
    public static final class array {
        public static final int Server_array = 2131296256;
    }
    public static final class attr {
        public static final int metaButtonBarButtonStyle = 2130771969;
        public static final int metaButtonBarStyle = 2130771968;
    }
    public static final class color {
        public static final int aqua = 2131099656;
        public static final int black = 2131099653;
        public static final int black_overlay = 2131099659;
        public static final int blue = 2131099651;
        public static final int deep_sky_blue = 2131099657;
        public static final int gray = 2131099654;
        public static final int lawngreen = 2131099650;
        public static final int litegray = 2131099655;
        public static final int myColor = 2131099660;
        public static final int red = 2131099648;
        public static final int skyblue = 2131099652;
        public static final int white = 2131099649;
        public static final int yellow = 2131099658;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin = 2131165184;
        public static final int activity_vertical_margin = 2131165185;
        public static final int padding_large = 2131165188;
        public static final int padding_medium = 2131165187;
        public static final int padding_small = 2131165186;
    }
    public static final class drawable {
        public static final int about = 2130837504;
        public static final int about_header = 2130837505;
        public static final int alert_color = 2130837506;
        public static final int alert_grey = 2130837507;
        public static final int background = 2130837508;
        public static final int blue_div = 2130837509;
        public static final int blue_divider = 2130837510;
        public static final int bt_back = 2130837511;
        public static final int d1notconnected_grey = 2130837512;
        public static final int d1transfer_color = 2130837513;
        public static final int device_status = 2130837514;
        public static final int device_status_red = 2130837515;
        public static final int dialog_box = 2130837516;
        public static final int dots00 = 2130837517;
        public static final int dots01 = 2130837518;
        public static final int dots02 = 2130837519;
        public static final int dots03 = 2130837520;
        public static final int dots04 = 2130837521;
        public static final int email_button = 2130837522;
        public static final int green_divider = 2130837523;
        public static final int help = 2130837524;
        public static final int help_header_bg = 2130837525;
        public static final int help_tab = 2130837526;
        public static final int home_tab = 2130837527;
        public static final int imgstr_cable = 2130837528;
        public static final int logs_header = 2130837529;
        public static final int logs_tab = 2130837530;
        public static final int otg_cable = 2130837531;
        public static final int red_divider = 2130837532;
        public static final int rekaicon = 2130837533;
        public static final int rekalogo = 2130837534;
        public static final int rounded_corners = 2130837535;
        public static final int scrollbar_vertical_thumb = 2130837536;
        public static final int scrollbar_vertical_track = 2130837537;
        public static final int setting = 2130837538;
        public static final int settings_header_bg = 2130837539;
        public static final int splash_screen = 2130837540;
        public static final int twoinone = 2130837541;
        public static final int upload = 2130837542;
        public static final int upload_tab = 2130837543;
        public static final int uploadbg = 2130837544;
        public static final int uploading_color = 2130837545;
        public static final int uploading_grey = 2130837546;
        public static final int website_button = 2130837547;
    }
    public static final class id {
        public static final int ChestPain = 2131492917;
        public static final int D1NotConnectedGreyBtn = 2131492905;
        public static final int D1NotConnectedGreyImg = 2131492904;
        public static final int DebugTextView = 2131492907;
        public static final int DebugTextView2 = 2131492908;
        public static final int Dizzy = 2131492916;
        public static final int Dots000Img1 = 2131492903;
        public static final int GridItem = 2131492921;
        public static final int IaminatrialFibrillation = 2131492919;
        public static final int Iamtired = 2131492920;
        public static final int Palpitations = 2131492915;
        public static final int ShortofBreath = 2131492918;
        public static final int StatusBar = 2131492909;
        public static final int SymptomTextView = 2131492914;
        public static final int UploadIcons = 2131492900;
        public static final int UploadingGrey = 2131492879;
        public static final int UploadingGreyTxt = 2131492880;
        public static final int action_settings = 2131492925;
        public static final int auto_adjust = 2131492881;
        public static final int auto_adjust1 = 2131492882;
        public static final int auto_adjust_main = 2131492899;
        public static final int back_btn = 2131492868;
        public static final int blue_div = 2131492910;
        public static final int button1 = 2131492865;
        public static final int button2 = 2131492876;
        public static final int cableimg2 = 2131492895;
        public static final int cableimg3 = 2131492897;
        public static final int container = 2131492898;
        public static final int device_status = 2131492912;
        public static final int device_statusImg = 2131492911;
        public static final int div1 = 2131492890;
        public static final int dummy_button = 2131492875;
        public static final int firmware_version = 2131492913;
        public static final int fullscreen_content = 2131492873;
        public static final int fullscreen_content_controls = 2131492874;
        public static final int grid_item_alert = 2131492923;
        public static final int grid_item_image = 2131492922;
        public static final int grid_item_label = 2131492924;
        public static final int gridview = 2131492883;
        public static final int homeimg = 2131492866;
        public static final int hometxt = 2131492867;
        public static final int iagree = 2131492872;
        public static final int inside_auto_adjust = 2131492906;
        public static final int ll1 = 2131492871;
        public static final int ll2 = 2131492870;
        public static final int logimg = 2131492877;
        public static final int logmsg = 2131492885;
        public static final int logstxt = 2131492878;
        public static final int notconnectedBtn = 2131492902;
        public static final int notconnectedImg = 2131492901;
        public static final int noteMsg = 2131492889;
        public static final int ntp = 2131492888;
        public static final int ntp_set = 2131492887;
        public static final int setServerBlueBar = 2131492891;
        public static final int setServerLayout = 2131492892;
        public static final int setServer_spinner = 2131492893;
        public static final int textView2 = 2131492894;
        public static final int textView3 = 2131492896;
        public static final int toggleButton1 = 2131492886;
        public static final int toggleButton2 = 2131492864;
        public static final int webView1 = 2131492869;
        public static final int www_rekahealth_com = 2131492884;
    }
    public static final class integer {
        public static final int column_count = 2131034112;
    }
    public static final class layout {
        public static final int activity_about = 2130903040;
        public static final int activity_disclaimer = 2130903041;
        public static final int activity_fragment_tabs = 2130903042;
        public static final int activity_graphcreen = 2130903043;
        public static final int activity_help = 2130903044;
        public static final int activity_imgstr_main = 2130903045;
        public static final int activity_logs = 2130903046;
        public static final int activity_main = 2130903047;
        public static final int activity_manuals = 2130903048;
        public static final int activity_phy_notifi = 2130903049;
        public static final int activity_quick_start = 2130903050;
        public static final int activity_splash = 2130903051;
        public static final int activity_upload_hid = 2130903052;
        public static final int fragment_main = 2130903053;
        public static final int items = 2130903054;
    }
    public static final class menu {
        public static final int about = 2131427328;
        public static final int disclaimer = 2131427329;
        public static final int fragment_tabs = 2131427330;
        public static final int help = 2131427331;
        public static final int help_tab = 2131427332;
        public static final int imgstr_main = 2131427333;
        public static final int jcecguploader = 2131427334;
        public static final int logs = 2131427335;
        public static final int main = 2131427336;
        public static final int main_activity_bt = 2131427337;
        public static final int manuals = 2131427338;
        public static final int phy_notifi = 2131427339;
        public static final int quick_start = 2131427340;
        public static final int splash = 2131427341;
        public static final int upload_hid = 2131427342;
    }
    public static final class string {
        public static final int ChestPain = 2131230805;
        public static final int Clear = 2131230809;
        public static final int Dizzy = 2131230804;
        public static final int IaminatrialFibrillation = 2131230807;
        public static final int Iamtired = 2131230808;
        public static final int Palpitations = 2131230803;
        public static final int Send = 2131230810;
        public static final int Set_Server = 2131230811;
        public static final int ShortofBreath = 2131230806;
        public static final int a5 = 2131230782;
        public static final int about = 2131230753;
        public static final int action_settings = 2131230720;
        public static final int alert = 2131230761;
        public static final int app_name = 2131230735;
        public static final int blank = 2131230741;
        public static final int bt_not_enabled_leaving = 2131230739;
        public static final int cloud_server = 2131230763;
        public static final int column_count = 2131230734;
        public static final int comm_mode = 2131230797;
        public static final int connected = 2131230725;
        public static final int debug_log = 2131230781;
        public static final int dev_comm_lost = 2131230733;
        public static final int dev_option = 2131230780;
        public static final int deviceStatus = 2131230724;
        public static final int device_notconn = 2131230765;
        public static final int disagree = 2131230786;
        public static final int disclaimer = 2131230784;
        public static final int disclaimer_page_no_network_conn = 2131230731;
        public static final int do_not_disc = 2131230775;
        public static final int dummy_button = 2131230813;
        public static final int dummy_content = 2131230814;
        public static final int empoweringcare = 2131230727;
        public static final int fill = 2131230795;
        public static final int fill_feedback = 2131230800;
        public static final int firmw_version_5x = 2131230801;
        public static final int healthRecords = 2131230722;
        public static final int hello_world = 2131230736;
        public static final int help = 2131230750;
        public static final int help_page_no_network_conn = 2131230730;
        public static final int home = 2131230742;
        public static final int i_agree = 2131230785;
        public static final int logs = 2131230743;
        public static final int long_string = 2131230774;
        public static final int menu_settings = 2131230737;
        public static final int microusb_cable_text = 2131230759;
        public static final int network_conn_lost = 2131230732;
        public static final int network_status = 2131230762;
        public static final int no = 2131230728;
        public static final int no_internet_conn = 2131230767;
        public static final int no_network_conn = 2131230729;
        public static final int no_record_found = 2131230802;
        public static final int notConnected = 2131230726;
        public static final int notice = 2131230787;
        public static final int notification2physician = 2131230747;
        public static final int notification2physician_service = 2131230748;
        public static final int ok = 2131230768;
        public static final int otg_cable_text = 2131230758;
        public static final int pls_cnt_e100 = 2131230764;
        public static final int prev_upl_fail = 2131230776;
        public static final int quick_start = 2131230790;
        public static final int reka_health = 2131230772;
        public static final int retry_later = 2131230779;
        public static final int settings = 2131230746;
        public static final int supportreka = 2131230751;
        public static final int supportversion = 2131230754;
        public static final int tenpin_cable_text = 2131230757;
        public static final int terms_conditions = 2131230798;
        public static final int test_long_text = 2131230760;
        public static final int title_activity_about = 2131230752;
        public static final int title_activity_ac_temp = 2131230744;
        public static final int title_activity_disclaimer = 2131230783;
        public static final int title_activity_fragment_tabs = 2131230792;
        public static final int title_activity_graphcreen = 2131230812;
        public static final int title_activity_help = 2131230749;
        public static final int title_activity_help_tab = 2131230791;
        public static final int title_activity_imgstr_main = 2131230799;
        public static final int title_activity_jcecguploader = 2131230771;
        public static final int title_activity_logs = 2131230755;
        public static final int title_activity_main = 2131230738;
        public static final int title_activity_main_activity__bt = 2131230769;
        public static final int title_activity_main_activity_bt = 2131230770;
        public static final int title_activity_manuals = 2131230793;
        public static final int title_activity_phy_notifi = 2131230745;
        public static final int title_activity_quick_start = 2131230789;
        public static final int title_activity_splash = 2131230766;
        public static final int title_activity_upload_hid = 2131230756;
        public static final int upload = 2131230721;
        public static final int upload2server = 2131230740;
        public static final int user_manual = 2131230796;
        public static final int view = 2131230794;
        public static final int viewRecords = 2131230723;
        public static final int want_retry = 2131230777;
        public static final int www_rekahealth_com = 2131230773;
        public static final int yes = 2131230778;
        public static final int you_need_to_agree_our_disclaimer = 2131230788;
    }
    public static final class style {
        public static final int AppBaseTheme = 2131361792;
        public static final int AppTheme = 2131361793;
        public static final int ButtonBar = 2131361797;
        public static final int ButtonBarButton = 2131361798;
        public static final int FullscreenActionBarStyle = 2131361799;
        public static final int FullscreenTheme = 2131361796;
        public static final int layout = 2131361795;
        public static final int text = 2131361794;
    }
    public static final class styleable {
        public static final int[] ButtonBarContainerTheme = { 0x7f010000, 0x7f010001 };
        public static final int ButtonBarContainerTheme_metaButtonBarButtonStyle = 1;
        public static final int ButtonBarContainerTheme_metaButtonBarStyle = 0;
    }
    public static final class xml {
        public static final int accessory_filter = 2130968576;
        public static final int device_filter = 2130968577;
    }
}
