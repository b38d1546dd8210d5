package com.parking.app.ui.blocks;

import com.codename1.l.ai;
import com.codename1.l.k;

/**
 * A column of read-only text blocks, each in its own style.
 */
public class SpecialInstructionsBlock extends k {

	public SpecialInstructionsBlock() {
		super(new com.codename1.l.d.b_2(2));
	}

	public void addText(String text, String uiid) {
		ai block = new ai(text);
		block.c(false);
		block.s(false);
		block.a_(uiid);
		p(block);
	}
}
