/*
 * Decides whether to offer an app update and prompts the user about it. checkForUpdate wraps
 * findUpdate, which runs only when App-Update-URL is set and a saved "<millis>_<count>" stamp
 * shows enough time has passed. It then scans a server file list for names matching this platform
 * and language, keeps the best entry whose minimum OS version fits this device, and fetches that
 * file's content. promptUpdate shows a confirm dialog for the resulting UpdateInfo and keeps
 * showing it again while the update is mandatory.
 */
package com.parking.app.common.update;

import com.parking.app.ParkingConfig;
import com.parking.app.ParkingController;
import com.app.payment.PairListener;
import com.app.payment.VersionUtils;

import ee.brivono.framework.mobile.MobileApp;
import ee.brivono.framework.mobile.model.FileInfo;
import ee.brivono.framework.mobile.model.FileList;

import java.util.Hashtable;

public class VersionChecker
{
	/**
	 * Non-mandatory updates get two buttons and run onDone after any answer; mandatory ones pass
	 * null for the second label and never reach onDone here, because each answer shows the prompt
	 * again.
	 */
	public static void promptUpdate( final ParkingController app, final UpdateInfo info, final Runnable onDone )
	{
		PairListener listener = new PairListener()
		{
			@Override
			public void onPairChanged(boolean first, boolean alternative) {
				app.runOnFormThread(new Runnable()
				{
					@Override
					public void run()
					{
						// The update URL opens when the first choice is picked, or on any answer
						// when the update is mandatory.
						if( first || info.isMandatory() )
						{
							app.openForm( info.getUpdateUrl(), null );
						}

						// The recursive call shows the same dialog again, so a mandatory prompt
						// comes back after every answer.
						if( info.isMandatory() )
							promptUpdate( app, info, onDone );
						else
							onDone.run();
					}
				} );
			}
		};
		if( info.isMandatory() )
			app.showConfirm( app.resolve( "newMandatoryVersionTitle" ), info.getMessage(), app.resolve( "openAppMarket" ), null, null, listener );
		else
			app.showConfirm( app.resolve( "newVersionTitle" ), info.getMessage(), app.resolve( "openAppMarket" ), app.resolve( "doItLater" ), null, listener );
	}

	/**
	 * Any exception from findUpdate, including one from a malformed stamp, is logged and turned
	 * into null, the same result as no update.
	 */
	public static UpdateInfo checkForUpdate( MobileApp app, ParkingController controller )
	{
		try
		{
			return findUpdate( app, controller );
		}
		catch( Exception e )
		{
			ParkingController.logError( "newVersionCheckError", e );
		}
		return null;
	}

	private static String getOsVersion()
	{
		return MobileApp.getProperty( "OSVer" );
	}

	/**
	 * @return null if no newer update available.
	 */
	private static UpdateInfo findUpdate( MobileApp app, ParkingController controller ) throws Exception
	{
		String fileUrl = null, appUpdateUrl = ParkingConfig.getProperty( "App-Update-URL" );
		// With no App-Update-URL, or a blank one, no check and no stamp write happen, and null is
		// returned.
		if( appUpdateUrl != null && appUpdateUrl.trim().length() > 0 )
		{
			String stamp = controller.translate( "lastVersionCheckStamp" );
			int index = stamp != null ? stamp.indexOf( '_' ) : -1;
			// The stamp needs a '_' after at least one character; otherwise, as on first run, it
			// is reset to now with count 0 and no check is made this time.
			if( stamp == null || stamp.length() == 0 || index < 1 || index > ( stamp.length() - 1 ) )
			{
				controller.saveConfig( "lastVersionCheckStamp", System.currentTimeMillis() + "_0" );
			}
			else
			{
				// For the stamp "5000_1", lastStamp is 5000 and checkCount is 1. A stamp such as
				// "5000_" hands parseInt an empty string, which throws.
				long lastStamp = Long.parseLong( stamp.substring( 0, index ) );
				int checkCount = Integer.parseInt( stamp.substring( index + 1 ) );
				// if check count is '1' then use next check in 24 hours otherwise use a week's wait
				long timeout = ( checkCount == 1 ) ? 86400000L : 604800000L;
				// 86400000 ms is one day and 604800000 ms is seven days; until the wait has
				// passed, the stamp stays unchanged and nothing is fetched.
				if( ( System.currentTimeMillis() - lastStamp ) > timeout )
				{
					// get folder list:
					FileList files = controller.createAccountOperation();
					// find newer version for our os for current language:
					String filePrefix = MobileApp.getOsPlatform() + "_" + controller.resolve( "language_code" ) + "_";
					// Example with prefix "X_en_" (length 5) and file "X_en_2.1_5.0.txt": p1 is
					// 12, p2 is 8, so the minimum app version is "2.1" and the minimum OS version
					// is "5.0".
					int prefLength = filePrefix.length();

					String mobileVersion = getAppVersion(), osVersion = getOsVersion();
					// If either version property is missing, the file list is fetched but not
					// scanned, and the stamp is not rewritten.
					if( mobileVersion != null && osVersion != null )
					{
						// pick latest version:
						long maxVersion = 0;
						FileInfo f = null;
						for( int i = 0, len = files.files.size(); i < len; i++ )
						{
							FileInfo file = ( FileInfo ) files.files.elementAt( i );
							if( file.name.startsWith( filePrefix ) )
							{
								// find the position of '.txt'
								int p1 = file.name.indexOf( ".txt" );
								// A file whose ".txt" is absent or at index 0 is skipped.
								if( p1 <= 0 )
									continue;

								// find the position of last '_' before '.txt'
								int p2 = file.name.lastIndexOf( '_', p1 - 1 );

								// An underscore at or before the end of the prefix leaves no
								// version text between prefix and p2, so the file is skipped.
								if( p2 <= prefLength )
									continue;

								// extract mobile version between the prefix and p2
								String minMobVersion = file.name.substring( prefLength, p2 );

								// extract minimum os version
								String minOsVersion = file.name.substring( p2 + 1, p1 );

								// Files that require a newer OS than this device are skipped.
								if( VersionUtils.compareVersions( minOsVersion, osVersion ) > 0 )
									continue;

								long l = VersionUtils.compareVersions( minMobVersion, mobileVersion );
								// Only positive results count, and the strict comparison keeps the
								// first of equal results, so the entry with the largest
								// compareVersions result wins.
								if( l > 0 && l > maxVersion )
								{
									maxVersion = l;
									f = file;
								}
							}
						}
						// Finding an entry bumps the count, so the next check waits one day after
						// count 1 and a week after that; finding none resets the count to 0.
						if( f != null )
						{
							Hashtable params = controller.getParams();
							params.put( "data", f.id );
							// request the file content:
							fileUrl = controller.requestStringResponse( "file_get", params );
							controller.saveConfig( "lastVersionCheckStamp", System.currentTimeMillis() + "_" + ( checkCount + 1 ) );
						}
						else
							controller.saveConfig( "lastVersionCheckStamp", System.currentTimeMillis() + "_" + 0 );
					}
				}
			}
		}

		// fileUrl holds the fetched file content; only when it is set is an UpdateInfo built,
		// paired with the configured App-Update-URL.
		if( fileUrl != null )
			return new UpdateInfo( fileUrl, appUpdateUrl, false );
		else
			return null;
	}

	/**
	 * Drops everything up to the first '-', so "build-1.2" becomes "1.2"; a '-' at index 0 is
	 * kept.
	 */
	private static String getAppVersion()
	{
		String mobileVersion = MobileApp.getProperty( "AppVersion" );
		if( mobileVersion != null )
		{
			int p = mobileVersion.indexOf( "-" );
			if( p > 0 )
				mobileVersion = mobileVersion.substring( p + 1 );
		}
		return mobileVersion;
	}
}
