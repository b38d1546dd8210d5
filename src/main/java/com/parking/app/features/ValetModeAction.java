package com.parking.app.features;

import com.codename1.l.d_2;

/**
 * The button that initVerifyForm swaps in for the bundle's valetModeButton. ComponentCopier copies
 * the icon, text, UIID and name onto it, so the button keeps its name and its command still reaches
 * onValetCommand.
 */
public class ValetModeAction extends d_2 {
}
