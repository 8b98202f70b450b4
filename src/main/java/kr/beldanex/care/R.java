package kr.beldanex.care;

public final class R {
	public static final class drawable { public static final int logo=0x7f010000, notice=0x7f010001; }
	public static final class style { public static final int Care=0x7f020000; }
}
