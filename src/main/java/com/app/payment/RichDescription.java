/*
 * Turns a component's "desc" text into rich-text lines and a height for laying out a description
 * block. Each newline-separated paragraph is split into plain strings and HtmlBoldParser pieces
 * for <b>...</b> spans. UiUtils.drawRichTextList appends these pieces to the shared lines vector
 * using both fonts. draw later paints those lines with UiUtils.drawRows.
 */
package com.app.payment;

import ee.brivono.framework.mobile.StringUtil;
import ee.brivono.framework.mobile.menu.HtmlBoldParser;
import ee.brivono.framework.mobile.menu.UiUtils;
import com.codename1.l.f.e;
import com.codename1.l.p;
import com.codename1.l.s;
import com.codename1.l.t;

import java.util.Vector;

public class RichDescription {


	private e descStyle;
	private e descBoldStyle;
	private Vector lines;
	private int height;
	private int id;

	public RichDescription(int id, com.codename1.l.d_2 component) {
		this.id = id;
		descStyle = (e) component.e("descStyle");
		descBoldStyle = (e) component.e("descBoldStyle");

		String textStr = (String) component.e("desc");
		if (textStr == null) {
			textStr = "";
		} else {
			// Turns the two-character sequence of backslash and n in stored text into a real line
			// break, so such text splits into separate paragraphs.
			textStr = StringUtil.replaceAll(textStr, "\\n", "\n");
		}


		p font = descStyle.l();
		
		int fontHeight = font.a();
		int spaceWidth = font.a(" ");

		p descFont = descBoldStyle.l();
		int descHeight = descFont.a();
		int descSpaceWidth = descFont.a(" ");

		lines = new Vector();
		if (textStr != null) {
			String[] paragraphs = StringUtil.splitTokens(textStr, "\n");
			for (int i = 0; i < paragraphs.length; i++) {
				String para = paragraphs[i];

				// split the paragraph into plain and <b>...</b> fragments
				Vector fragmentList = new Vector();
				int pos = 0;
				// For "pay <b>now</b> here" this yields "pay ", a bold "now" and " here". An
				// unclosed <b> makes the rest of the paragraph bold, and an empty "<b></b>" adds
				// nothing.
				while (pos < para.length()) {
					int start = para.indexOf("<b>", pos);
					if (start >= 0) {
						if (start > pos) {
							fragmentList.addElement(para.substring(pos, start));
						}

						int end = para.indexOf("</b>", start);
						if (end < 0) {
							end = para.length();
						}

						int mid = start + 3;
						if (end > mid) {
							fragmentList.addElement(new HtmlBoldParser(para.substring(mid, end)));
						}

						pos = end + 4;
						continue;
					}

					fragmentList.addElement(para.substring(pos));
					pos = para.length();
				}

				if (fragmentList.size() > 0) {
					UiUtils.drawRichTextList(lines, fragmentList, descFont, font, descHeight, fontHeight, descStyle.k(), descSpaceWidth, spaceWidth, id);
				}

			}
		}

		height = UiUtils.totalRowHeight(lines);

		height += component.aL().l().a();
		t img = (t) component.e("icon");
		// With an icon, the height is raised to img.k() whenever that value is larger.
		if (img != null && height < img.k()) {
			height = img.k();
		}
	}

	public int getHeight() {
		return height;
	}

	public void draw(s g, int x, int y) {
		g.a(descStyle.k());
		UiUtils.drawRows(g, lines, x, y);
	}

	public int getId() {
		return id;
	}	

}
