package com.npc.lib;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the vendor SMS billing library com.npc.lib.SMSLib.
 *
 * The real library sends premium SMS; that billing service is not rebuilt
 * here. This stand-in never charges anything: a payment shows a notice
 * until a key is pressed and then ends refused (paycode 0, which the game
 * treats as failure). Only a test's own call to {@link #answerPaidForTest}
 * makes the next payments end paid.
 */
public final class SMSLib {

	private static int screenWidth;
	private static int screenHeight;
	private static int lineHeight;
	private static boolean paying;
	private static int result;
	private static int price;
	private static int point;
	private static boolean answerPaid;

	private SMSLib() {
	}

	public static void init(MIDlet midlet, String[] params, int width, int height, int charWidth, int lineH, boolean landscape) {
		screenWidth = width;
		screenHeight = height;
		lineHeight = lineH;
	}

	public static void prePay(int amount, int pointCode, boolean flag) {
		price = amount;
		point = pointCode;
		result = 0;
	}

	public static void pay() {
		paying = true;
	}

	public static boolean inPay() {
		return paying;
	}

	public static void input(byte key) {
		if (paying && key >= 0) {
			result = answerPaid ? 1 : 0;
			paying = false;
		}
	}

	public static void update() {
	}

	public static void paint(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		g.setColor(0xffffff);
		int y = screenHeight / 2 - lineHeight;
		g.drawString("短信支付(" + point + ") " + price, screenWidth / 2, y, Graphics.TOP | Graphics.HCENTER);
		g.drawString("计费服务不可用，按任意键返回", screenWidth / 2, y + lineHeight, Graphics.TOP | Graphics.HCENTER);
	}

	public static int paycode() {
		return result;
	}

	/** Test hook: makes the following payments end paid (true) or refused (false). */
	public static void answerPaidForTest(boolean paid) {
		answerPaid = paid;
	}
}
