/*
 * Shows a warning or info message through a "now-dialog:" connection, passing a Profile whose
 * fields carry the message, icon, button label and title. When that connection fails, or the
 * dialog reports an error, the "messageBox" form is loaded and shown on the form thread instead.
 * onClose runs after either path.
 */
package com.parking.app;

import com.codename1.l.ai;
import com.codename1.l.m;
import com.codename1.l.n;
import ee.brivono.framework.mobile.ConnectionManager;
import ee.brivono.framework.mobile.StringUtil;
import ee.brivono.framework.mobile.Task;
import ee.brivono.framework.mobile.net.Profile;

class MessageDialogTask implements Runnable
{
	final ParkingController controller;

	final String formName;

	final Runnable onClose;

	final String message;

	final boolean isInfo;

	final String title;

	MessageDialogTask( ParkingController controller, String formName, Runnable onClose, String message, boolean isInfo, String title )
	{
		this.controller = controller;
		this.formName = formName;
		this.onClose = onClose;
		this.message = message;
		this.isInfo = isInfo;
		this.title = title;
	}


	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Runnable#run()
	 */
	public void run()
	{
		// pendingFormName is set before the dialog opens so handlePendingForm can use it when the
		// dialog returns a non-null result.
		controller.pendingFormName = formName;
		controller.formManager.flushEdt( );
		
		try
		{
			// The Profile fields carry dialog data: first name is the message, last name the icon,
			// email the OK label and country the title.
			Profile dialogRequest = new Profile()
			{
				@Override
				public Object getResult()
				{
					return StringUtil.cacheGet( "appClassInstance" );
				}
				
				
				public void onResult( Task task, Object o )
				{
					// A null result skips handlePendingForm, but onClose runs in either case.
					if ( o != null )
						controller.handlePendingForm( );
					
					if ( onClose != null )
						onClose.run( );
				}
				
				
				public void onError( Exception exception )
				{
					ParkingController.logError( "dialogError1", exception );
					// Errors reported by the dialog lead to the same fallback form as a failed
					// connection.
					showFallback( );
				}
			};
			
			dialogRequest.setFirstName( message );
			dialogRequest.setLastName( isInfo ? "icons_info" : "icons_warning" ); // icon
			dialogRequest.setEmail( controller.resolve( "messageOkCommand" ) );
			dialogRequest.setCountry( title );
			
			ConnectionManager.openConnection( "now-dialog:" + ( isInfo ? "info" : "warning" ) + "?" ).run2( dialogRequest );
		}
		catch ( Exception e )
		{
			showFallback( );
		}
	}


	final void showFallback()
	{
		controller.runOnFormThread( new Runnable()
		{
			public void run()
			{
				m form = ( m ) controller.formManager.loadForm( "messageBox", true, true );
				if ( title != null )
				{
					form.b( title );
				}
				ai messageText = controller.formManager.findList( "messageText", form );
				messageText.a( 0, 0, 1, 1, messageText );
				messageText.b( message );
				messageText.aQ();
				// Integer division runs left to right, e.g. 1080 / 5 * 4 = 864; the same width is
				// applied to the text and to "messageButtons".
				int i = n.d().A() / 5 * 4;
				messageText.i( i );
				messageText.j( ( int ) ( messageText.ad( ) * 1.5 ) );
				controller.formManager.findContainer( "messageButtons", form ).i( i );
				// statusLabel2 is turned off while the form is shown and turned on again after
				// onClose has run.
				if ( controller.statusLabel2 != null )
					controller.statusLabel2.b( false );
				form.J( );
				form.b( "Center", true );
				if ( onClose != null )
					onClose.run( );
					
				if ( controller.statusLabel2 != null )
					controller.statusLabel2.b( true );
			}
		} );
	}
}
