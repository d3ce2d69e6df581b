package intel.rssdk;

import java.util.EnumSet;

/**
* The capture module: the interface to the camera devices and their streams.
*/
public class PXCMCapture extends PXCMBase {

	public static final int CUID = -2080953776;

	/**
	* Defines the stream types, as bits that a mask may combine.
	*/
	public static enum StreamType {
		/**
		* Any stream.
		*/
		STREAM_TYPE_ANY(0),
		STREAM_TYPE_COLOR(0x0001),
		STREAM_TYPE_DEPTH(0x0002),
		STREAM_TYPE_IR(0x0004),
		STREAM_TYPE_LEFT(0x0008),
		STREAM_TYPE_RIGHT(0x0010);

		public final int value;

		private StreamType(int value) {
			this.value = value;
		}
	}

	/**
	* Describes a capture device.
	*/
	public static class DeviceInfo {
		/**
		* The device name.
		*/
		public String name = "";
		/**
		* The device identifier.
		*/
		public String did = "";
		/**
		* The device index.
		*/
		public int didx;
		/**
		* The streams that the device offers.
		*/
		public EnumSet<StreamType> streams = EnumSet.noneOf(StreamType.class);
	}

	/**
	* Holds the images of one frame, one for each stream.
	*/
	public static class Sample {
		public PXCMImage color;
		public PXCMImage depth;
		public PXCMImage ir;
		public PXCMImage left;
		public PXCMImage right;
		public PXCMImage[] reserved = new PXCMImage[3];
	}

	/**
	* The interface to a capture device.
	*/
	public static class Device extends PXCMBase {

		public static final int CUID = -1820065340;

		/**
		* Defines the stream options.
		*/
		public static enum StreamOption {
			STREAM_OPTION_ANY(0);

			public final int value;

			private StreamOption(int value) {
				this.value = value;
			}
		}

		/**
		* Defines the device properties.
		*/
		public static enum Property {
			PROPERTY_ANY(0);

			public final int value;

			private Property(int value) {
				this.value = value;
			}
		}

		/**
		* Describes the profile of a stream: its image format and size and its frame rate.
		*/
		public static class StreamProfile {
			public PXCMImage.ImageInfo imageInfo = new PXCMImage.ImageInfo();
			public PXCMRangeF32 frameRate = new PXCMRangeF32();
		}

		/**
		* Holds a profile for each stream.
		*/
		public static class StreamProfileSet {
			public StreamProfile color = new StreamProfile();
			public StreamProfile depth = new StreamProfile();
			public StreamProfile ir = new StreamProfile();
			public StreamProfile left = new StreamProfile();
			public StreamProfile right = new StreamProfile();
		}

		Device(long instance, boolean autoDispose) {
			super(instance, autoDispose);
		}
	}

	PXCMCapture(long instance, boolean autoDispose) {
		super(instance, autoDispose);
	}
}
