package com.baidu.speechrecognizer;

public final class R {

	/**
	 * 图形、图片资源
	 *
	 */
	public static final class drawable {
		public static final int bdspeech_btn_greendeep_normal = 0x7f02004e;
		public static final int bdspeech_btn_greendeep_pressed = 0x7f02004f;
		public static final int bdspeech_btn_greenlight_normal = 0x7f020050;
		public static final int bdspeech_btn_greenlight_pressed = 0x7f020051;
		public static final int bdspeech_btn_normal = 0x7f020052;
		public static final int bdspeech_btn_orangedeep_normal = 0x7f020053;
		public static final int bdspeech_btn_orangedeep_pressed = 0x7f020054;
		public static final int bdspeech_btn_orangelight_normal = 0x7f020055;
		public static final int bdspeech_btn_orangelight_pressed = 0x7f020056;
		public static final int bdspeech_btn_pressed = 0x7f020057;
		public static final int bdspeech_btn_recognizing = 0x7f020058;
		public static final int bdspeech_btn_recognizing_deep = 0x7f020059;
		public static final int bdspeech_btn_reddeep_normal = 0x7f02005a;
		public static final int bdspeech_btn_reddeep_pressed = 0x7f02005b;
		public static final int bdspeech_btn_redlight_normal = 0x7f02005c;
		public static final int bdspeech_btn_redlight_pressed = 0x7f02005d;
		public static final int bdspeech_close_v2 = 0x7f02005e;
		public static final int bdspeech_digital_bg = 0x7f02005f;
		public static final int bdspeech_digital_deep_bg = 0x7f020060;
		public static final int bdspeech_help_deep = 0x7f020061;
		public static final int bdspeech_help_light = 0x7f020062;
		public static final int bdspeech_help_pressed_deep = 0x7f020063;
		public static final int bdspeech_help_pressed_light = 0x7f020064;
		public static final int bdspeech_left_deep_normal = 0x7f020065;
		public static final int bdspeech_left_deep_pressed = 0x7f020066;
		public static final int bdspeech_left_normal = 0x7f020067;
		public static final int bdspeech_left_pressed = 0x7f020068;
		public static final int bdspeech_mask_deep = 0x7f020069;
		public static final int bdspeech_mask_light = 0x7f02006a;
		public static final int bdspeech_right_greendeep_normal = 0x7f02006b;
		public static final int bdspeech_right_greendeep_pressed = 0x7f02006c;
		public static final int bdspeech_right_greenlight_normal = 0x7f02006d;
		public static final int bdspeech_right_greenlight_pressed = 0x7f02006e;
		public static final int bdspeech_right_normal = 0x7f02006f;
		public static final int bdspeech_right_orangedeep_normal = 0x7f020070;
		public static final int bdspeech_right_orangedeep_pressed = 0x7f020071;
		public static final int bdspeech_right_orangelight_normal = 0x7f020072;
		public static final int bdspeech_right_orangelight_pressed = 0x7f020073;
		public static final int bdspeech_right_pressed = 0x7f020074;
		public static final int bdspeech_right_reddeep_normal = 0x7f020075;
		public static final int bdspeech_right_reddeep_pressed = 0x7f020076;
		public static final int bdspeech_right_redlight_normal = 0x7f020077;
		public static final int bdspeech_right_redlight_pressed = 0x7f020078;
	}

	/**
	 *  音频资源
	 *
	 */
	public static final class raw {
		//开始录音音效
		public static final int bdspeech_recognition_start = 0x7f070002;
		
		//录音失败音效
		public static final int bdspeech_recognition_error = 0x7f070001;
		
		//录音成功音效
		public static final int bdspeech_recognition_success = 0x7f070003;
		
		//取消识别音效
		public static final int bdspeech_recognition_cancel = 0x7f070000;
		
		//结束录音音效
		public static final int bdspeech_speech_end = 0x7f070004;
		
		public static final int chars = 0x7f070005;	
		public static final int config = 0x7f070006;
		public static final int feats_mean = 0x7f07000c;
		public static final int feats_std = 0x7f07000d;
		public static final int means0 = 0x7f070011;
		public static final int means1 = 0x7f070012;
		public static final int means2 = 0x7f070013;
		public static final int means3 = 0x7f070014;
		public static final int means4 = 0x7f070015;
		public static final int network_compiled = 0x7f070016;
		public static final int network_config = 0x7f070017;
		public static final int num_files = 0x7f070018;
		public static final int params0 = 0x7f070019;
		public static final int params1 = 0x7f07001a;
		public static final int params10 = 0x7f07001b;
		public static final int params11 = 0x7f07001c;
		public static final int params12 = 0x7f07001d;
		public static final int params13 = 0x7f07001e;
		public static final int params14 = 0x7f07001f;
		public static final int params15 = 0x7f070020;
		public static final int params16 = 0x7f070021;
		public static final int params17 = 0x7f070022;
		public static final int params18 = 0x7f070023;
		public static final int params19 = 0x7f070024;
		public static final int params2 = 0x7f070025;
		public static final int params3 = 0x7f070026;
		public static final int params4 = 0x7f070027;
		public static final int params5 = 0x7f070028;
		public static final int params6 = 0x7f070029;
		public static final int params7 = 0x7f07002a;
		public static final int params8 = 0x7f07002b;
		public static final int params9 = 0x7f07002c;
		public static final int running_means0 = 0x7f070033;
		public static final int running_means1 = 0x7f070034;
		public static final int running_means2 = 0x7f070035;
		public static final int running_means3 = 0x7f070036;
		public static final int running_means4 = 0x7f070037;
		public static final int running_samples0 = 0x7f070038;
		public static final int running_samples1 = 0x7f070039;
		public static final int running_samples2 = 0x7f07003a;
		public static final int running_samples3 = 0x7f07003b;
		public static final int running_samples4 = 0x7f07003c;
		public static final int running_vars0 = 0x7f07003d;
		public static final int running_vars1 = 0x7f07003e;
		public static final int running_vars2 = 0x7f07003f;
		public static final int running_vars3 = 0x7f070040;
		public static final int running_vars4 = 0x7f070041;
		public static final int vars0 = 0x7f070042;
		public static final int vars1 = 0x7f070043;
		public static final int vars2 = 0x7f070044;
		public static final int vars3 = 0x7f070045;
		public static final int vars4 = 0x7f070046;
		public static final int costs = 0x7f070007;
		public static final int current_place = 0x7f070008;
		public static final int dev_costs = 0x7f070009;
		public static final int dev_iters = 0x7f07000a;
		public static final int plot_costs = 0x7f07002d;
		public static final int running_iters0 = 0x7f07002e;
		public static final int running_iters1 = 0x7f07002f;
		public static final int running_iters2 = 0x7f070030;
		public static final int running_iters3 = 0x7f070031;
		public static final int running_iters4 = 0x7f070032;
	}

	/**
	 * 
	 * 定义布局文件
	 *
	 */
	public static final class layout {
		/* layout for digital recognition */
		public static final int bdspeech_digital_layout = 0x7f04001d;
		
		public static final int bdspeech_suggestion_item = 0x7f04001e;
	}

	/**
	 * 定义引用的id
	 *
	 */
	public static final class id {
		public static final int tips_container = 0x7f100129;
	}
}
