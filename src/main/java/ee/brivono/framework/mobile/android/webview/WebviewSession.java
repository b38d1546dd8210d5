/*
 * The saved parameters for the web view activity: a query, prefs, a page-data request, a flow id,
 * options and a version number. The four-argument constructor builds it from an envelope before
 * saving. The two-argument one makes an empty instance whose size provider and activity read needs
 * to build the tab bar and the options. read follows write's order, but it reads the slot where
 * write stored the request through AndroidHelper.loadWidget.
 */
package ee.brivono.framework.mobile.android.webview;

import android.app.Activity;

import ee.brivono.framework.mobile.Serializer;
import ee.brivono.framework.mobile.android.AndroidHelper;
import ee.brivono.framework.mobile.android.render.SizeProvider;
import ee.brivono.framework.mobile.android.render.TabBar;
import ee.brivono.framework.mobile.message.Envelope;
import ee.brivono.framework.mobile.message.Query;
import ee.brivono.framework.mobile.serial.DataReader;
import ee.brivono.framework.mobile.serial.DataWriter;
import ee.brivono.framework.mobile.serial.Record;
import ee.brivono.framework.mobile.serial.RecordFactory;

import java.io.IOException;

public class WebviewSession implements Record {
	private int version;
	private Query params;
	private WebviewPrefs prefs;
	private TabBar loader;
	/**
	 * Set only by the envelope constructor and written out; read does not assign it.
	 */
	private ee.brivono.framework.mobile.android.pagedata.PageDataRequest request;
	private Integer flowId;
	private WebviewOptions options;
	private SizeProvider sizeProvider;
	private Activity activity;

	public WebviewSession(SizeProvider sizeProvider, Activity activity) { //for create
		this.sizeProvider = sizeProvider;
		this.activity = activity;
	}

	public Integer getFlowId() {
		return flowId;
	}

	/**
	 * The prefs wrap the envelope's context, and the request is built from that context's owner
	 * and the query body.
	 */
	public WebviewSession(Envelope openParams, Integer flowId, WebviewOptions options, int version) throws IOException {
		this.options = options;
		this.request = new ee.brivono.framework.mobile.android.pagedata.PageDataRequest(openParams.getContext().getOwner(), openParams.getQuery().getBody());
		this.params = openParams.getQuery();
		prefs = new WebviewPrefs(openParams.getContext());
		this.flowId = flowId;
		this.version = version;
	}

	public WebviewOptions getOptions() {
		return options;
	}

	@Override
	public void write(DataWriter out) throws IOException {
		Serializer.writeExternalizable(out, params);
		Serializer.writeExternalizable(out, prefs);
		Serializer.writeExternalizable(out, request);
		Serializer.writeInteger(out, flowId);
		Serializer.writeExternalizable(out, options);
		out.writeInt(version);
	}

	@Override
	public void read(int revision, DataReader in) throws IOException {
		params = (Query) Serializer.readExternalizable(in, new RecordFactory() {
			@Override
			public Record create() {
				return new Query(null, null, null);
			}
		});
		prefs = (WebviewPrefs) Serializer.readExternalizable(in, new RecordFactory() {
			@Override
			public Record create() {
				return new WebviewPrefs();
			}
		});
		// This reads the slot that write fills with request, using the activity and the query
		// body. That is why params must already be read at this point.
		loader = AndroidHelper.loadWidget(in, activity, params.getBody());
		flowId = Serializer.readInteger(in);
		options = (WebviewOptions) Serializer.readExternalizable(in, new RecordFactory() {
			@Override
			public Record create() {
				return new WebviewOptions(sizeProvider);
			}
		});
		// The version is the last int in the stream, after the options.
		this.version = in.readInt();
	}

	public Query getParams() {
		return params;
	}

	public WebviewPrefs getPrefs() {
		return prefs;
	}

	@Override
	public int getVersion() {
		return 1;
	}

	public TabBar getLoader() {
		return loader;
	}

	/**
	 * Returns the version from the constructor or the stream. This is separate from getVersion,
	 * which is the record format revision 1.
	 */
	public int getVersion4() {
		return version;
	}
}
