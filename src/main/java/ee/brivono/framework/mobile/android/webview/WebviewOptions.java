/*
 * A serialisable record of display options for the web view: an asset URL, a title, a flow type, a
 * form title, a mode, a skin layout, a token holder and five int flags. write emits the fields in
 * a fixed order and read takes them back in the same order. read reads the last two flags only
 * from revision 2 onward, which matches getVersion returning 2. The one-argument constructor makes
 * an empty instance for reading, and keeps the size provider for the nested skin layout.
 */
package ee.brivono.framework.mobile.android.webview;

import ee.brivono.framework.mobile.Serializer;
import ee.brivono.framework.mobile.android.render.SizeProvider;
import ee.brivono.framework.mobile.android.render.SkinLayout;
import ee.brivono.framework.mobile.data.TokenHolder;
import ee.brivono.framework.mobile.serial.DataReader;
import ee.brivono.framework.mobile.serial.DataWriter;
import ee.brivono.framework.mobile.serial.Record;
import ee.brivono.framework.mobile.serial.RecordFactory;

import java.io.IOException;

public class WebviewOptions implements Record {
	private SizeProvider sizeProvider;
	private int flowType;
	private int mode;
	private SkinLayout extra;
	private TokenHolder settings;
	private int flagA;
	private int flagB;
	private int flagC;
	private int flagD;
	private int flagE;
	private String url;
	private String title;
	private String openedFromForm;

	public WebviewOptions(SizeProvider sizeProvider) { //for create
		this.sizeProvider = sizeProvider;
	}

	/**
	 * Arguments map to fields by position, not by name. The seventh becomes flagA, the ninth the
	 * settings holder, and the eleventh and twelfth flagD and flagE.
	 */
	public WebviewOptions(String url, String title, int flowType, String openedFromForm, int mode, SkinLayout optionsA, int putParkingZoneResult, int flagB, TokenHolder putSizesAsProperties, int flagC, int flowI, int flowJ) {
		this.url = url;
		this.title = title;
		this.flowType = flowType;
		this.openedFromForm = openedFromForm;
		this.mode = mode;
		this.extra = optionsA;
		this.flagA = putParkingZoneResult;
		this.flagB = flagB;
		this.settings = putSizesAsProperties;
		this.flagC = flagC;
		this.flagD = flowI;
		this.flagE = flowJ;
	}

	public int getFlagD() {
		return flagD;
	}
	public int getFlagE() {
		return flagE;
	}

	public int getFlagC() {
		return flagC;
	}

	public TokenHolder getSettings() {
		return settings;
	}

	public int getFlagA() {
		return flagA;
	}

	public int getFlagB() {
		return flagB;
	}

	public SkinLayout getExtra() {
		return extra;
	}

	public int getMode() {
		return mode;
	}

	public String getUrl() {
		return url;
	}

	public String getTitle() {
		return title;
	}

	public int getFlowType() {
		return flowType;
	}

	public String getOpenedFromForm() {
		return openedFromForm;
	}

	@Override
	public int getVersion() {
		return 2;
	}

	@Override
	public void write(DataWriter out) throws IOException {
		Serializer.writeString(out, url);
		Serializer.writeString(out, title);
		out.writeInt(flowType);
		Serializer.writeString(out, openedFromForm);
		out.writeInt(mode);
		Serializer.writeExternalizable(out, extra);
		out.writeInt(flagA);
		out.writeInt(flagB);
		Serializer.writeExternalizable(out, settings);
		out.writeInt(flagC);
		out.writeInt(flagD);
		out.writeInt(flagE);
	}

	@Override
	public void read(int revision, DataReader in) throws IOException {
		url = Serializer.readString(in);
		title = Serializer.readString(in);
		flowType = in.readInt();
		openedFromForm = Serializer.readString(in);
		mode = in.readInt();
		// A factory creates the nested record so the skin layout gets this instance's size
		// provider. That provider is null on an instance made by the full constructor.
		extra = (SkinLayout) Serializer.readExternalizable(in, new RecordFactory() {
			@Override
			public Record create() {
				return new SkinLayout(sizeProvider);
			}
		});
		flagA = in.readInt();
		flagB = in.readInt();
		settings = (TokenHolder) Serializer.readExternalizable(in, new RecordFactory() {
			@Override
			public Record create() {
				return new TokenHolder();
			}
		});
		flagC = in.readInt();
		// Revision 1 data ends after flagC, so on a freshly created instance flagD and flagE stay
		// 0.
		if (revision >= 2) {
			flagD = in.readInt();
			flagE = in.readInt();
		}
	}

}
