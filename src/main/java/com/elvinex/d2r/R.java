package com.elvinex.d2r;

public final class R {
    private R() {}

    public static final class id {
        private id() {}

        public static int widget_card = 0x7f020000;
        public static int widget_content = 0x7f020001;
        public static int widget_exp_0 = 0x7f020002;
        public static int widget_exp_1 = 0x7f020003;
        public static int widget_exp_2 = 0x7f020004;
        public static int widget_footer = 0x7f020005;
        public static int widget_gold_0 = 0x7f020006;
        public static int widget_gold_1 = 0x7f020007;
        public static int widget_gold_2 = 0x7f020008;
        public static int widget_hero_0 = 0x7f020009;
        public static int widget_hero_1 = 0x7f02000a;
        public static int widget_hero_2 = 0x7f02000b;
        public static int widget_message = 0x7f02000c;
        public static int widget_name_0 = 0x7f02000d;
        public static int widget_name_1 = 0x7f02000e;
        public static int widget_name_2 = 0x7f02000f;
        public static int widget_refresh = 0x7f020010;
        public static int widget_stats_0 = 0x7f020011;
        public static int widget_stats_1 = 0x7f020012;
        public static int widget_stats_2 = 0x7f020013;
        public static int widget_title = 0x7f020014;
    }

    public static final class layout {
        private layout() {}

        public static int widget_2x2 = 0x7f030000;
        public static int widget_4x2 = 0x7f030001;
    }

    public static final class xml {
        private xml() {}

        public static int widget_2x2_info = 0x7f060000;
        public static int widget_4x2_info = 0x7f060001;
    }

    public static final class drawable {
        private drawable() {}

        public static int widget_background = 0x7f010000;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f040000;
    }

    public static final class string {
        private string() {}

        public static int dmAndroidAction = 0x7f050000;
        public static int dmAndroidAttack = 0x7f050001;
        public static int dmAndroidBack = 0x7f050002;
        public static int dmAndroidBind = 0x7f050003;
        public static int dmAndroidDifficulty = 0x7f050004;
        public static int dmAndroidGraphicsFailed = 0x7f050005;
        public static int dmAndroidHostStopped = 0x7f050006;
        public static int dmAndroidHudLevel = 0x7f050007;
        public static int dmAndroidImportFailed = 0x7f050008;
        public static int dmAndroidImportVersion = 0x7f050009;
        public static int dmAndroidImporting = 0x7f05000a;
        public static int dmAndroidInvalidOverlay = 0x7f05000b;
        public static int dmAndroidLibrary = 0x7f05000c;
        public static int dmAndroidMap = 0x7f05000d;
        public static int dmAndroidMenu = 0x7f05000e;
        public static int dmAndroidMissingConfig = 0x7f05000f;
        public static int dmAndroidMissingData = 0x7f050010;
        public static int dmAndroidMissingModules = 0x7f050011;
        public static int dmAndroidMissingOverlay = 0x7f050012;
        public static int dmAndroidMissingShaders = 0x7f050013;
        public static int dmAndroidMove = 0x7f050014;
        public static int dmAndroidName = 0x7f050015;
        public static int dmAndroidNext = 0x7f050016;
        public static int dmAndroidPermission = 0x7f050017;
        public static int dmAndroidPortal = 0x7f050018;
        public static int dmAndroidPotion1 = 0x7f050019;
        public static int dmAndroidPotion2 = 0x7f05001a;
        public static int dmAndroidPotion3 = 0x7f05001b;
        public static int dmAndroidPotion4 = 0x7f05001c;
        public static int dmAndroidQuantityRange = 0x7f05001d;
        public static int dmAndroidSaveExportEmpty = 0x7f05001e;
        public static int dmAndroidSaveExported = 0x7f05001f;
        public static int dmAndroidSaveImportNothing = 0x7f050020;
        public static int dmAndroidSaveImportPartial = 0x7f050021;
        public static int dmAndroidSaveImportRejected = 0x7f050022;
        public static int dmAndroidSaveImported = 0x7f050023;
        public static int dmAndroidSaveImportedSome = 0x7f050024;
        public static int dmAndroidSaveStashMerge = 0x7f050025;
        public static int dmAndroidSaveStashMerged = 0x7f050026;
        public static int dmAndroidSaveStashSamePhone = 0x7f050027;
        public static int dmAndroidSaveTransferFailed = 0x7f050028;
        public static int dmAndroidSkill1 = 0x7f050029;
        public static int dmAndroidSkill2 = 0x7f05002a;
        public static int dmAndroidSkill3 = 0x7f05002b;
        public static int dmAndroidSkill4 = 0x7f05002c;
        public static int dmAndroidStartFailed = 0x7f05002d;
        public static int dmAndroidStorage = 0x7f05002e;
        public static int dmAndroidSwap = 0x7f05002f;
        public static int dmAndroidWidgetClassAmazon = 0x7f050030;
        public static int dmAndroidWidgetClassAssassin = 0x7f050031;
        public static int dmAndroidWidgetClassBarbarian = 0x7f050032;
        public static int dmAndroidWidgetClassDruid = 0x7f050033;
        public static int dmAndroidWidgetClassNecromancer = 0x7f050034;
        public static int dmAndroidWidgetClassPaladin = 0x7f050035;
        public static int dmAndroidWidgetClassSorceress = 0x7f050036;
        public static int dmAndroidWidgetClassWarlock = 0x7f050037;
        public static int dmAndroidWidgetDescription = 0x7f050038;
        public static int dmAndroidWidgetEmpty = 0x7f050039;
        public static int dmAndroidWidgetEmptyHint = 0x7f05003a;
        public static int dmAndroidWidgetError = 0x7f05003b;
        public static int dmAndroidWidgetErrorHint = 0x7f05003c;
        public static int dmAndroidWidgetExp = 0x7f05003d;
        public static int dmAndroidWidgetExpUnknown = 0x7f05003e;
        public static int dmAndroidWidgetFooter = 0x7f05003f;
        public static int dmAndroidWidgetGold = 0x7f050040;
        public static int dmAndroidWidgetGoldUnknown = 0x7f050041;
        public static int dmAndroidWidgetName2x2 = 0x7f050042;
        public static int dmAndroidWidgetName4x2 = 0x7f050043;
        public static int dmAndroidWidgetPartial = 0x7f050044;
        public static int dmAndroidWidgetRefresh = 0x7f050045;
        public static int dmAndroidWidgetStats = 0x7f050046;
        public static int dmAndroidWidgetTitle = 0x7f050047;
        public static int dmCancel = 0x7f050048;
        public static int dmConfirm = 0x7f050049;
        public static int dmHudLife = 0x7f05004a;
        public static int dmHudMana = 0x7f05004b;
        public static int dmInputTitle = 0x7f05004c;
        public static int dmNameBlankRandom = 0x7f05004d;
        public static int dmNameEdge = 0x7f05004e;
        public static int dmNamePickIme = 0x7f05004f;
        public static int dmNameRule = 0x7f050050;
        public static int dmNameTitle = 0x7f050051;
        public static int dmNameTooShort = 0x7f050052;
        public static int dmPauseShareLog = 0x7f050053;
        public static int dmQtyTitle = 0x7f050054;
        public static int dmShareLogFile = 0x7f050055;
        public static int dmTcCancel = 0x7f050056;
    }
}
