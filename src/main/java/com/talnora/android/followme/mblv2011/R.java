package com.talnora.android.followme.mblv2011;

public final class R {
    public static final class attr {
        public static final int leftButton=0x7f010002;
        public static final int leftButtonText=0x7f010005;
        public static final int rightButton=0x7f010003;
        public static final int rightButton2=0x7f010004;
        public static final int rightButtonText=0x7f010006;
        public static final int text=0x7f010001;
        public static final int textColor=0x7f010000;
    }
    public static final class color {
        public static final int black=0x7f070000;
    }
    public static final class drawable {
        public static final int add_ab=0x7f020000;
        public static final int alerts=0x7f020001;
        public static final int attendees=0x7f020002;
        public static final int default_booth=0x7f020003;
        public static final int downloads=0x7f020004;
        public static final int entertainment=0x7f020005;
        public static final int events=0x7f020006;
        public static final int exhibitor=0x7f020007;
        public static final int favorite=0x7f020008;
        public static final int favorite_ab=0x7f020009;
        public static final int favorite_selected=0x7f02000a;
        public static final int favorite_selected_ab=0x7f02000b;
        public static final int helvetica=0x7f02000c;
        public static final int highlighted_booth=0x7f02000d;
        public static final int highrise=0x7f02000e;
        public static final int ic_menu_refresh=0x7f02000f;
        public static final int icon=0x7f020010;
        public static final int images=0x7f020011;
        public static final int launch_screen=0x7f020012;
        public static final int map_adornments=0x7f020013;
        public static final int maps=0x7f020014;
        public static final int messages=0x7f020015;
        public static final int notes_ab=0x7f020016;
        public static final int question=0x7f020017;
        public static final int rss=0x7f020018;
        public static final int schedule=0x7f020019;
        public static final int search_ab=0x7f02001a;
        public static final int selected_booth=0x7f02001b;
        public static final int show_dailies=0x7f02001c;
        public static final int show_docs=0x7f02001d;
        public static final int speakers=0x7f02001e;
        public static final int special_offers=0x7f02001f;
        public static final int sync_ab=0x7f020020;
        public static final int twitter=0x7f020021;
        public static final int videos=0x7f020022;
    }
    public static final class id {
        public static final int TextView01=0x7f09001f;
        public static final int action_bar=0x7f090000;
        public static final int activity_title=0x7f09001c;
        public static final int alerts=0x7f09001d;
        public static final int alerttitle=0x7f090020;
        public static final int banner_view=0x7f09001b;
        public static final int bio=0x7f090033;
        public static final int booths=0x7f090013;
        public static final int caption=0x7f09000c;
        public static final int caption2=0x7f090034;
        public static final int company=0x7f090024;
        public static final int date=0x7f090002;
        public static final int daypicker=0x7f090028;
        public static final int description=0x7f090003;
        public static final int description_header=0x7f090008;
        public static final int done_btn=0x7f090026;
        public static final int email=0x7f090012;
        public static final int email_address=0x7f090019;
        public static final int end_date_btn=0x7f09002e;
        public static final int end_time_btn=0x7f09002f;
        public static final int firstname=0x7f090021;
        public static final int glview=0x7f090017;
        public static final int handout_link_list=0x7f090014;
        public static final int image=0x7f090018;
        public static final int jobtitle=0x7f090023;
        public static final int lastname=0x7f090022;
        public static final int location=0x7f090004;
        public static final int logo_url=0x7f09000f;
        public static final int map_overview=0x7f090015;
        public static final int map_zoom=0x7f090016;
        public static final int name=0x7f09000b;
        public static final int name2=0x7f090032;
        public static final int navigation=0x7f09001e;
        public static final int notes=0x7f09002b;
        public static final int password=0x7f09001a;
        public static final int phone=0x7f090011;
        public static final int rating_bar=0x7f090005;
        public static final int revert_btn=0x7f090030;
        public static final int row_content=0x7f09000d;
        public static final int schedule=0x7f09002a;
        public static final int scrllvwNo1=0x7f09000e;
        public static final int scrllvwNo2=0x7f090031;
        public static final int scrollview=0x7f090029;
        public static final int speakers_header=0x7f090009;
        public static final int speakers_list=0x7f09000a;
        public static final int sponsor=0x7f090027;
        public static final int start_date_btn=0x7f09002c;
        public static final int start_time_btn=0x7f09002d;
        public static final int title=0x7f090001;
        public static final int tracks_header=0x7f090006;
        public static final int tracks_list=0x7f090007;
        public static final int twitter=0x7f090025;
        public static final int unlock_code=0x7f090035;
        public static final int website=0x7f090010;
        public static final int webview=0x7f090036;
    }
    public static final class layout {
        public static final int alert_detail=0x7f030000;
        public static final int alerts_list=0x7f030001;
        public static final int event_detail=0x7f030002;
        public static final int event_detail_speaker_row=0x7f030003;
        public static final int events_list=0x7f030004;
        public static final int events_list_date=0x7f030005;
        public static final int events_list_event=0x7f030006;
        public static final int exhibitor_detail=0x7f030007;
        public static final int exhibitor_list_row=0x7f030008;
        public static final int exhibitors_list=0x7f030009;
        public static final int gl_map=0x7f03000a;
        public static final int landing_page=0x7f03000b;
        public static final int launch_screen=0x7f03000c;
        public static final int link_account_dialog=0x7f03000d;
        public static final int local_business_list_row=0x7f03000e;
        public static final int local_businesses_list=0x7f03000f;
        public static final int local_place=0x7f030010;
        public static final int main=0x7f030011;
        public static final int main_alert_row=0x7f030012;
        public static final int my_profile=0x7f030013;
        public static final int my_schedule=0x7f030014;
        public static final int navigation_button=0x7f030015;
        public static final int new_schedule_item=0x7f030016;
        public static final int places_list=0x7f030017;
        public static final int search_result_item=0x7f030018;
        public static final int search_results=0x7f030019;
        public static final int show_documents=0x7f03001a;
        public static final int speaker_detail=0x7f03001b;
        public static final int speaker_list_row=0x7f03001c;
        public static final int speakers_list=0x7f03001d;
        public static final int unlock_dialog=0x7f03001e;
        public static final int upload_picture=0x7f03001f;
        public static final int webview=0x7f030020;
    }
    public static final class raw {
        public static final int event_html=0x7f050000;
        public static final int exhibitor_html=0x7f050001;
        public static final int helvetica=0x7f050002;
        public static final int speaker_html=0x7f050003;
    }
    public static final class string {
        public static final int about=0x7f060014;
        public static final int about_app=0x7f06001f;
        public static final int about_show=0x7f060003;
        public static final int add_exhibitor_bookmark=0x7f060018;
        public static final int add_to_schedule=0x7f060016;
        public static final int alerts=0x7f060004;
        public static final int app_name=0x7f060000;
        public static final int bio_header=0x7f06002b;
        public static final int cancel=0x7f060025;
        public static final int company=0x7f060033;
        public static final int company_header=0x7f06002a;
        public static final int day_picker_prompt=0x7f060013;
        public static final int done=0x7f060026;
        public static final int email=0x7f060031;
        public static final int empty_alerts=0x7f060028;
        public static final int empty_exhibitors=0x7f060012;
        public static final int empty_speakers=0x7f060027;
        public static final int event_location=0x7f06001c;
        public static final int event_name=0x7f06001b;
        public static final int event_notes=0x7f06001d;
        public static final int events=0x7f06000d;
        public static final int exhibitors=0x7f06000a;
        public static final int firstname=0x7f06002f;
        public static final int fm_abbreviation=0x7f060001;
        public static final int fm_shortcode=0x7f060002;
        public static final int handouts=0x7f060022;
        public static final int jobtitle=0x7f060032;
        public static final int large_font_size=0x7f060036;
        public static final int lastname=0x7f060030;
        public static final int localbusiness=0x7f06000c;
        public static final int localbusinesses=0x7f06000b;
        public static final int locations=0x7f060020;
        public static final int locked=0x7f060035;
        public static final int maps=0x7f060009;
        public static final int navigation=0x7f060006;
        public static final int new_event=0x7f06001e;
        public static final int phone=0x7f060034;
        public static final int photos=0x7f060021;
        public static final int profile=0x7f060008;
        public static final int rate_session=0x7f06002d;
        public static final int rate_session_not_yet=0x7f06002e;
        public static final int recent_activity=0x7f060005;
        public static final int refresh=0x7f060011;
        public static final int remove_exhibitor_bookmark=0x7f060019;
        public static final int remove_from_schedule=0x7f060017;
        public static final int schedule=0x7f060007;
        public static final int search=0x7f06002c;
        public static final int show_dailies=0x7f060024;
        public static final int show_documents=0x7f060023;
        public static final int speakers=0x7f060010;
        public static final int title_header=0x7f060029;
        public static final int tracks=0x7f060015;
        public static final int twitter=0x7f06000f;
        public static final int videos=0x7f06000e;
        public static final int view_event=0x7f06001a;
    }
    public static final class style {
        public static final int fmtheme=0x7f080000;
    }
    public static final class styleable {
        public static final int[] ActionBar={ 0x7f010000, 0x7f010001, 0x7f010002, 0x7f010003, 0x7f010004, 0x7f010005, 0x7f010006 };
        public static final int ActionBar_leftButton=2;
        public static final int ActionBar_leftButtonText=5;
        public static final int ActionBar_rightButton=3;
        public static final int ActionBar_rightButton2=4;
        public static final int ActionBar_rightButtonText=6;
        public static final int ActionBar_text=1;
        public static final int ActionBar_textColor=0;
    }
    public static final class xml {
        public static final int searchable=0x7f040000;
    }
}
