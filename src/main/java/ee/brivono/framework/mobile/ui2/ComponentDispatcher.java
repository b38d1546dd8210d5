/*
 * Static switch that routes pointer press, release and drag coordinates to a registered array of
 * d_2 forms. While disabled each dispatch method returns false and touches nothing; while enabled
 * it returns true even when no forms are set. For each form whose h(x, y) call returns true the
 * dispatcher calls w, plus x on press, and every other form goes through refreshForm. setEnabled
 * clears the form array, so setForms must follow it.
 */
package ee.brivono.framework.mobile.ui2;

import com.codename1.l.d_2;

public class ComponentDispatcher {

	private static boolean enabled = false;
	private static d_2[] forms = null;

	public static void setEnabled(boolean value) {
		ComponentDispatcher.forms = null;
		ComponentDispatcher.enabled = value;
	}

	
	public static void setForms(d_2[] forms) {
		ComponentDispatcher.forms = forms;
	}

	

	public static void applyCommand(d_2 form, int command) {
		form.b(command);

	}

	/**
	 * Used by all three dispatch methods for forms whose h call returns false: command 2 first,
	 * then aD.
	 */
	public static void refreshForm(d_2 form) {

		applyCommand(form, 2);

		form.aD();
	}


	public static boolean dispatchPressed(int x, int y) {
		if(ComponentDispatcher.enabled) {

			if(forms != null) {

				// An exception from any form is printed and stops the loop, so later forms in the
				// array get nothing for this event.
				try {

					for(int i = 0; i < forms.length; i++) {
						d_2 form = forms[i];

						if(form.h(x, y)) {
							form.w();

							form.x();

						} else {
							refreshForm(form);
						}
					}

				} catch(Exception ex) {
					System.out.println("strange ex");
					ex.printStackTrace();
				}
			}
			// Returned whenever enabled, even when forms is null or a form threw.
			return true;
		} else
			return false;

	}


	/**
	 * Same as dispatchPressed except matching forms get only w, not x.
	 */
	public static boolean dispatchReleased(int x, int y) {
		if(ComponentDispatcher.enabled) {

			if(forms != null) {

				try {

					for(int i = 0; i < forms.length; i++) {
						d_2 form = forms[i];

						if(form.h(x, y)) {
							form.w();

						} else {
							refreshForm(form);
						}
					}

				} catch(Exception ex) {
					System.out.println("strange ex");
					ex.printStackTrace();
				}
			}
			return true;
		} else
			return false;

	}


	/**
	 * Same pattern as dispatchReleased.
	 */
	public static boolean dispatchDragged(int x, int y) {
		if(ComponentDispatcher.enabled) {

			if(forms != null) {

				try {

					for(int i = 0; i < forms.length; i++) {
						d_2 form = forms[i];

						if(form.h(x, y)) {
							form.w();

						} else {
							refreshForm(form);
						}
					}

				} catch(Exception ex) {
					System.out.println("strange ex");
					ex.printStackTrace();
				}
			}
			return true;
		} else
			return false;

	}

	public static boolean isEnabled() {
		return enabled;
	}


	public static void repaintForm(d_2 form) {


		form.v();


	}


}
