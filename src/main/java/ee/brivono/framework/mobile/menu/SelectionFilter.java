package ee.brivono.framework.mobile.menu;

import com.codename1.l.h_2;

/**
 * Predicate over h_2 instances; accept says whether one passes.
 */
public interface SelectionFilter {

    boolean accept(h_2 combobox);

}
