/*
 * Wraps a native hand-tracking data object for Java: enums and plain holder classes describe
 * joints, fingers, extremities, alerts and gestures, and each public method hands a native address
 * to a native function. Results come back as return values, as fields of caller-supplied holders,
 * or through a PXCMBoxedData whose int or long is copied out only after the returned status is
 * checked. Per-hand views are IHand objects whose private address is set by QueryHandData or
 * QueryHandDataById, and an IHand in turn binds IContour objects through QueryContour.
 */
package intel.rssdk;

public class PXCMHandData extends PXCMBase
{
	public static final int CUID = 1413759304;
	
	/**
	 * Each count matches its enum: five FingerType constants, six ExtremityType constants and 22
	 * JointType constants (wrist, center, then four per finger).
	 */
	public static final int NUMBER_OF_FINGERS = 5;
    public static final int NUMBER_OF_EXTREMITIES = 6;
    public static final int NUMBER_OF_JOINTS = 22;
    public static final int RESERVED_NUMBER_OF_JOINTS = 32;
    public static final int MAX_NAME_SIZE = 64;
    public static final int MAX_PATH_NAME = 256;
	
    /**
     * After WRIST and CENTER the joints run finger by finger in the order BASE, JT1, JT2, TIP, so
     * the base of the finger with FingerType ordinal f has ordinal 2 + 4*f; for the index finger f
     * = 1 gives 6, JOINT_INDEX_BASE, and its tip is 6 + 3 = 9.
     */
    public static enum JointType
    {
    	JOINT_WRIST,
        JOINT_CENTER,
        JOINT_THUMB_BASE,
        JOINT_THUMB_JT1,
        JOINT_THUMB_JT2,
        JOINT_THUMB_TIP,
        JOINT_INDEX_BASE,
        JOINT_INDEX_JT1,
        JOINT_INDEX_JT2,
        JOINT_INDEX_TIP,
        JOINT_MIDDLE_BASE,
        JOINT_MIDDLE_JT1,
        JOINT_MIDDLE_JT2,
        JOINT_MIDDLE_TIP,
        JOINT_RING_BASE,
        JOINT_RING_JT1,
        JOINT_RING_JT2,
        JOINT_RING_TIP,
        JOINT_PINKY_BASE,
        JOINT_PINKY_JT1,
        JOINT_PINKY_JT2,
        JOINT_PINKY_TIP
    };
    
    public static enum ExtremityType
    {
    	EXTREMITY_CLOSEST,
        EXTREMITY_LEFTMOST,
        EXTREMITY_RIGHTMOST,
        EXTREMITY_TOPMOST,
        EXTREMITY_BOTTOMMOST,
        EXTREMITY_CENTER
    };
    
    public static enum FingerType
    {
    	FINGER_THUMB,
        FINGER_INDEX,
        FINGER_MIDDLE,
        FINGER_RING,
        FINGER_PINKY
    };
    
    public static enum BodySideType
    {
    	BODY_SIDE_UNKNOWN,
        BODY_SIDE_LEFT,
        BODY_SIDE_RIGHT
    };
    
    public static enum AlertType
    {
    	ALERT_HAND_DETECTED,
        ALERT_HAND_NOT_DETECTED,
        ALERT_HAND_TRACKED,
        ALERT_HAND_NOT_TRACKED,
        ALERT_HAND_CALIBRATED,
        ALERT_HAND_NOT_CALIBRATED,

        ALERT_HAND_OUT_OF_BORDERS,
        ALERT_HAND_INSIDE_BORDERS,
        ALERT_HAND_OUT_OF_LEFT_BORDER,
        ALERT_HAND_OUT_OF_RIGHT_BORDER,
        ALERT_HAND_OUT_OF_TOP_BORDER,
        ALERT_HAND_OUT_OF_BOTTOM_BORDER,

        ALERT_HAND_TOO_FAR,
        ALERT_HAND_TOO_CLOSE,
        ALERT_HAND_LOW_CONFIDENCE,

        ALERT_CURSOR_DETECTED,
        ALERT_CURSOR_NOT_DETECTED,

        ALERT_CURSOR_INSIDE_BORDERS,
        ALERT_CURSOR_OUT_OF_BORDERS,
        ALERT_CURSOR_TOO_CLOSE,
        ALERT_CURSOR_TOO_FAR
    };
    
    public static enum GestureStateType
    {
    	GESTURE_STATE_START,
        GESTURE_STATE_IN_PROGRESS,
        GESTURE_STATE_END
    };   
    
    public static enum TrackingModeType
    {
    	TRACKING_MODE_FULL_HAND,
        TRACKING_MODE_EXTREMITIES,
        TRACKING_MODE_CURSOR
    };
    
    public static enum JointSpeedType
    {
    	JOINT_SPEED_AVERAGE,
        JOINT_SPEED_ABSOLUTE
    };
    
    /**
     * GOOD is 0 and the other values are distinct powers of two, so they can be combined with OR
     * and tested with AND; for example 5 holds OUT_OF_FOV (1) and HIGH_SPEED (4).
     * IHand.QueryTrackingStatus returns a plain int to compare against these value fields.
     */
    public static enum TrackingStatusType
    {
    	TRACKING_STATUS_GOOD(0),
        TRACKING_STATUS_OUT_OF_FOV(1),
        TRACKING_STATUS_OUT_OF_RANGE(2),
        TRACKING_STATUS_HIGH_SPEED(4),
        TRACKING_STATUS_POINTING_FINGERS(8);
    	
    	private TrackingStatusType(int i_) { value = i_; }
        public int value;
    };  
    
    // ORDER MUST BE EXACTLY THE SAME AS IN NATIVE
    public static enum AccessOrderType
    {
    	ACCESS_ORDER_BY_ID,                  ///< access hands by id
        ACCESS_ORDER_BY_TIME,                ///< access hands by time
        ACCESS_ORDER_NEAR_TO_FAR,            ///< access hands from near to far
        ACCESS_ORDER_LEFT_HANDS,             ///< access left-most hands at the start of array
        ACCESS_ORDER_RIGHT_HANDS,            ///< access right-most hands at the start of array
        ACCESS_ORDER_FIXED                   ///< access hands in the same order as in previous calls of QueryHandId
    };
    
    /**
     * Caller-allocated holder passed to IHand.QueryTrackedJoint and QueryNormalizedJoint; the
     * constructor creates every point member so none is null when the native function receives the
     * object.
     */
    public static class JointData
    {    	
    	public int						confidence;
        public PXCMPoint3DF32 			positionWorld;
        public PXCMPoint3DF32 			positionImage;
        public PXCMPoint4DF32 			localRotation;
        public PXCMPoint4DF32 			globalOrientation;
        public PXCMPoint3DF32 			speed;
        
        public JointData()
        {
        	confidence = 0;
        	positionWorld = new PXCMPoint3DF32();
        	positionImage = new PXCMPoint3DF32();
        	localRotation = new PXCMPoint4DF32();
        	globalOrientation = new PXCMPoint4DF32();
        	speed = new PXCMPoint3DF32();
        }

    }
    
    /**
     * Holder for IHand.QueryExtremityPoint; both points are allocated up front, as in JointData.
     */
    public static class ExtremityData
    {    	
    	public PXCMPoint3DF32			pointWorld;
        public PXCMPoint3DF32 			pointImage;
        
        public ExtremityData()
        {
        	pointWorld = new PXCMPoint3DF32();
        	pointImage = new PXCMPoint3DF32();
        }
    }
    
    /**
     * Holder for IHand.QueryFingerData; both fields start at zero.
     */
    public static class FingerData
    {    	
    	public int 						foldedness;
        public float 					radius;
        
        public FingerData()
        {
        	foldedness = 0;
        	radius = 0.0f;
        }
    }
    
    /**
     * Holder passed to the alert queries of PXCMHandData; it has no constructor, so label starts
     * null and the numeric fields start at zero.
     */
    public static class AlertData
    {
    	// DO NOT CHANGE THE PUBLIC MEMBER ORDER BELOW, OR SWITCH THEIR TYPES TO ANYTHING ELSE !!!
    	public AlertType label;                         ///< alert type
    	public int handId;                             ///< Hand id of the alert
    	public long timeStamp;                         ///< Time stamp of the alert
    	public int frameNumber;                        ///< Frame number of the alert
    }
    
    /**
     * Holder passed to the gesture queries; timeStamp, handId and frameNumber start at zero and
     * state starts null.
     */
    public static class GestureData
    {
        // DO NOT CHANGE THE PUBLIC MEMBER ORDER BELOW, OR SWITCH THEIR TYPES TO ANYTHING ELSE !!!
        public long timeStamp;                         ///< Time stamp of the gesture
        public int handId;                             ///< Hand id of the gesture
        public GestureStateType state;                 ///< Gesture state
        public int frameNumber;                        ///< Frame number of the gesture
        public String name = ""; ///< Name of the gesture
    }
        
    /**
     * Non-static inner class, so a caller creates one through an enclosing PXCMHandData, e.g.
     * handData.new IContour(); its address stays 0 until IHand.QueryContour assigns it.
     */
    public class IContour
    {
    	private long instance;
    	
        /**
         * The caller's array goes to native code as is; nothing on the Java side checks its length
         * or its elements.
         */
        public pxcmStatus QueryPoints(PXCMPointI32[] points)
        {
            return PXCMHandData_IContour_QueryPoints(instance, points);
        }
        public boolean  IsOuter()
        {
        	return PXCMHandData_IContour_IsOuter(instance);
        }
        public int  QuerySize(int idx)
        {
            return PXCMHandData_IContour_QuerySize(instance);
        }
        
        /**
         * Package-private: wraps an existing native contour address without any check.
         */
        IContour(long address_)
        {
        	instance = address_;
        }
        
        public IContour()
        {
        	instance = 0;
        }
        
        private native pxcmStatus PXCMHandData_IContour_QueryPoints(long instance, PXCMPointI32[] points);
        private native boolean PXCMHandData_IContour_IsOuter(long instance);
        private native int PXCMHandData_IContour_QuerySize(long instance);
    }    

    /**
     * Static nested view of one hand: every query reads the hand at the address in instance, which
     * is 0 for a no-arg IHand until PXCMHandData.QueryHandData or QueryHandDataById assigns it;
     * later calls can rebind the same IHand to another hand.
     */
    public static class IHand
    {
        private long instance;
        
        public int QueryUniqueId()
        {
        	return PXCMHandData_IHand_QueryUniqueId(instance);
        }
        public int  QueryUserId()
        {
        	return PXCMHandData_IHand_QueryUserId(instance);
        }
        public long QueryTimeStamp()
        {
        	return PXCMHandData_IHand_QueryTimeStamp(instance);
        }
        public boolean IsCalibrated()
        {
        	return PXCMHandData_IHand_IsCalibrated(instance);
        }
        public BodySideType QueryBodySide()
        {
        	return PXCMHandData_IHand_QueryBodySide(instance);
        }
        /**
         * Allocates a fresh rectangle on each call, passes it to the native function and returns
         * it, so repeated calls never share one object; the next three queries follow the same
         * pattern.
         */
        public PXCMRectI32 QueryBoundingBoxImage()
        {
        	PXCMRectI32 box = new PXCMRectI32();
        	PXCMHandData_IHand_QueryBoundingBoxImage(instance, box);
        	return box;
        }
        public PXCMPointF32 QueryMassCenterImage()
        {
        	PXCMPointF32 center = new PXCMPointF32();
        	PXCMHandData_IHand_QueryMassCenterImage(instance, center);
        	return center;
        }
        public PXCMPoint3DF32 QueryMassCenterWorld()
        {
        	PXCMPoint3DF32 center = new PXCMPoint3DF32();
        	PXCMHandData_IHand_QueryMassCenterWorld(instance, center);
        	return center;
        }
        public PXCMPoint4DF32 QueryPalmOrientation()
        {
        	PXCMPoint4DF32 orientation = new PXCMPoint4DF32();
        	PXCMHandData_IHand_QueryPalmOrientation(instance, orientation);
        	return orientation;
        }
        public int QueryOpenness()
        {
        	return PXCMHandData_IHand_QueryOpenness(instance);
        }
        public float QueryPalmRadiusImage()
        {
        	return PXCMHandData_IHand_QueryPalmRadiusImage(instance);
        }
        public float QueryPalmRadiusWorld()
        {
        	return PXCMHandData_IHand_QueryPalmRadiusWorld(instance);
        }
        /**
         * Returns a raw int rather than a TrackingStatusType; test it against the value fields of
         * that enum.
         */
        public int QueryTrackingStatus()
        {
        	return PXCMHandData_IHand_QueryTrackingStatus(instance);
        }
        /**
         * These status-returning queries take a caller-supplied holder and return the native
         * status unchanged; the holder is not cleared or checked here, so check the status before
         * reading it.
         */
        public pxcmStatus QueryExtremityPoint(ExtremityType type, ExtremityData data)
        {
        	return PXCMHandData_IHand_QueryExtremityPoint(instance, type, data);
        }
        public pxcmStatus QueryFingerData(FingerType type, FingerData data)
        {
        	return PXCMHandData_IHand_QueryFingerData(instance, type, data);
        }
        public pxcmStatus QueryTrackedJoint(JointType type, JointData data)
        {
        	return PXCMHandData_IHand_QueryTrackedJoint(instance, type, data);
        }
        public pxcmStatus QueryNormalizedJoint(JointType type, JointData data)
        {
        	return PXCMHandData_IHand_QueryNormalizedJoint(instance, type, data);
        }
        /**
         * Receives a native image address in a boxed holder and rebinds the caller's image to it
         * with ResetInstance only when the status enum sits at or after PXCM_STATUS_NO_ERROR in
         * declaration order (enum compareTo); on other statuses the image is untouched and is
         * never dereferenced.
         */
        public pxcmStatus QuerySegmentationImage(PXCMImage image)
        {
        	PXCMBoxedData data = new PXCMBoxedData();
        	pxcmStatus ret = PXCMHandData_IHand_QuerySegmentationImage(instance, data);
        	if (ret.compareTo(pxcmStatus.PXCM_STATUS_NO_ERROR)  >= 0)
        	{
        		image.ResetInstance(data.longValue);
        	}
        	return ret;
        }
        public boolean HasTrackedJoints()
        {
        	return PXCMHandData_IHand_HasTrackedJoints(instance);
        }
        public boolean HasNormalizedJoints()
        {
        	return PXCMHandData_IHand_HasNormalizedJoints(instance);
        }
        public boolean HasSegmentationImage()
        {
        	return PXCMHandData_IHand_HasSegmentationImage(instance);
        }
        
        IHand(long address_)
        {
        	instance = address_;
        }
        public IHand()
        {
        	instance = 0;
        }
        
        // Native interface
        private static native int PXCMHandData_IHand_QueryUniqueId(long instance);
        private static native int PXCMHandData_IHand_QueryUserId(long instance);
        private static native long PXCMHandData_IHand_QueryTimeStamp(long instance);
        private static native boolean PXCMHandData_IHand_IsCalibrated(long instance);
        private static native BodySideType PXCMHandData_IHand_QueryBodySide(long instance);
        private static native void PXCMHandData_IHand_QueryBoundingBoxImage(long instance, PXCMRectI32 box);
        private static native void PXCMHandData_IHand_QueryMassCenterImage(long instance, PXCMPointF32 center);
        private static native void PXCMHandData_IHand_QueryMassCenterWorld(long instance, PXCMPoint3DF32 center);
        private static native void PXCMHandData_IHand_QueryPalmOrientation(long instance, PXCMPoint4DF32 orientation);
        private static native int PXCMHandData_IHand_QueryOpenness(long instance);
        private static native float PXCMHandData_IHand_QueryPalmRadiusImage(long instance);
        private static native float PXCMHandData_IHand_QueryPalmRadiusWorld(long instance);
        private static native int PXCMHandData_IHand_QueryTrackingStatus(long instance);
        private static native pxcmStatus PXCMHandData_IHand_QueryExtremityPoint(long instance, ExtremityType type, ExtremityData data);
        private static native pxcmStatus PXCMHandData_IHand_QueryFingerData(long instance, FingerType type, FingerData data);
        private static native pxcmStatus PXCMHandData_IHand_QueryTrackedJoint(long instance, JointType type, JointData data);
        private static native pxcmStatus PXCMHandData_IHand_QueryNormalizedJoint(long instance, JointType type, JointData data);
        private static native pxcmStatus PXCMHandData_IHand_QuerySegmentationImage(long instance, PXCMBoxedData data);
        private static native boolean PXCMHandData_IHand_HasTrackedJoints(long instance);
        private static native boolean PXCMHandData_IHand_HasNormalizedJoints(long instance);
        private static native boolean PXCMHandData_IHand_HasSegmentationImage(long instance);
        private static native int PXCMHandData_IHand_QueryNumberOfContours(long instance);
        private static native pxcmStatus PXCMHandData_IHand_QueryContour(long instance, int index, PXCMBoxedData data);
		public int QueryNumberOfContours() 
		{
			return PXCMHandData_IHand_QueryNumberOfContours(instance);
		}
		/**
		 * The index goes to native code without a range check on the Java side;
		 * QueryNumberOfContours reports the count from the same hand.
		 */
		public pxcmStatus QueryContour(int index, IContour contour) 
		{
			PXCMBoxedData data = new PXCMBoxedData();
			pxcmStatus ret = PXCMHandData_IHand_QueryContour(instance, index, data);
			// Only an exact PXCM_STATUS_NO_ERROR binds the contour; any other status leaves the
			// contour with its previous address.
			if (ret == pxcmStatus.PXCM_STATUS_NO_ERROR)
				contour.instance = data.longValue;
			return ret;
		}
    }
    
    /**
     * Package-private, so only code in intel.rssdk, such as PXCMHandModule.CreateOutput, builds
     * one; the owner flag is forwarded to PXCMBase.
     */
    PXCMHandData(long address_, boolean owner) { super(address_, owner); }
    
//	Interface methods
	public pxcmStatus Update()
	{
		return PXCMHandData_Update(instance);
	}
	public int QueryFiredAlertsNumber()
	{
		return PXCMHandData_QueryFiredAlertsNumber(instance);
	}
	public pxcmStatus QueryFiredAlertData(int alertIndex, AlertData alertData)
	{
		// alertIndex reaches native code unchecked; no bound against QueryFiredAlertsNumber is
		// applied on the Java side. QueryFiredGestureData treats gestureIndex the same way.
		return PXCMHandData_QueryFiredAlertData(instance, alertIndex, alertData);
	}
	public boolean IsAlertFired(AlertType alertType, AlertData alertData)
	{
		// The boolean comes straight from native code with alertData as the holder;
		// IsAlertFiredByHand asks the same question for one handId.
		return PXCMHandData_IsAlertFired(instance, alertType, alertData);
    }
    public boolean IsAlertFiredByHand(AlertType alertType, int handId, AlertData alertData)
    {
    	return PXCMHandData_IsAlertFiredByHand(instance, alertType, handId, alertData);
    }
    public int QueryFiredGesturesNumber()
    {
    	return PXCMHandData_QueryFiredGesturesNumber(instance);
    }
    public pxcmStatus QueryFiredGestureData(int gestureIndex, GestureData gestureData)
    {
    	return PXCMHandData_QueryFiredGestureData(instance, gestureIndex, gestureData);
    }
    public boolean IsGestureFired(String gestureName, GestureData gestureData)
    {
    	// gestureName is passed through as a Java String; the gesture variants mirror the alert
    	// ones, with GestureData as the holder.
    	return PXCMHandData_IsGestureFired(instance, gestureName, gestureData);
    }
    public boolean IsGestureFiredByHand(String gestureName, int handId, GestureData gestureData)
    {
    	return PXCMHandData_IsGestureFiredByHand(instance, gestureName, handId, gestureData);
    }
    public int QueryNumberOfHands()
    {
    	return PXCMHandData_QueryNumberOfHands(instance);
    }
    /**
     * handId works as an out-parameter: only element 0 is written and only when the status passes
     * the compareTo check, so the array needs at least one element then and keeps its old contents
     * otherwise.
     */
    public pxcmStatus QueryHandId(AccessOrderType order, int index, int[] handId)
    {
    	PXCMBoxedData data = new PXCMBoxedData();
    	pxcmStatus ret = PXCMHandData_QueryHandId(instance, order, index, data);
    	if (ret.compareTo(pxcmStatus.PXCM_STATUS_NO_ERROR) >= 0)
    	{
    		handId[0] = data.intValue;
    	}
    	return ret;
    }
    /**
     * Rebinds the caller's IHand to the returned address when the status passes; on failure the
     * IHand keeps whatever hand it pointed to before, so one IHand can be reused across indices.
     */
    public pxcmStatus QueryHandData(AccessOrderType order, int index, IHand handData)
    {
    	PXCMBoxedData data = new PXCMBoxedData();
    	pxcmStatus ret = PXCMHandData_QueryHandData(instance, order, index, data);
    	if (ret.compareTo(pxcmStatus.PXCM_STATUS_NO_ERROR) >= 0)
    	{
    		handData.instance = data.longValue;
    	}
    	return ret;
    }
    /**
     * Same binding as QueryHandData, but the hand is chosen by id instead of by access order and
     * index.
     */
    public pxcmStatus QueryHandDataById(int handId, IHand handData)
    {
    	PXCMBoxedData data = new PXCMBoxedData();
    	pxcmStatus ret = PXCMHandData_QueryHandDataById(instance, handId, data);
    	if (ret.compareTo(pxcmStatus.PXCM_STATUS_NO_ERROR) >= 0)
    	{
    		handData.instance = data.longValue;
    	}
    	return ret;
    }
    
	// Native interface
    private static native pxcmStatus PXCMHandData_Update(long instance);
    private static native int PXCMHandData_QueryFiredAlertsNumber(long instance);
    private static native pxcmStatus PXCMHandData_QueryFiredAlertData(long instance, int alertIndex, AlertData alertData);
    private static native boolean PXCMHandData_IsAlertFired(long instance, AlertType alertType, AlertData alertData);
    private static native boolean PXCMHandData_IsAlertFiredByHand(long instance, AlertType alertType, int handId, AlertData alertData);
    private static native int PXCMHandData_QueryFiredGesturesNumber(long instance);
    private static native pxcmStatus PXCMHandData_QueryFiredGestureData(long instance, int gestureIndex, GestureData gestureData);
    private static native boolean PXCMHandData_IsGestureFired(long instance, String gestureName, GestureData gestureData);
    private static native boolean PXCMHandData_IsGestureFiredByHand(long instance, String gestureName, int handId, GestureData gestureData);
    private static native int PXCMHandData_QueryNumberOfHands(long instance);
    private static native pxcmStatus PXCMHandData_QueryHandId(long instance, AccessOrderType order, int index, PXCMBoxedData data);
    private static native pxcmStatus PXCMHandData_QueryHandData(long instance, AccessOrderType order, int index, PXCMBoxedData data);
    private static native pxcmStatus PXCMHandData_QueryHandDataById(long instance, int handId, PXCMBoxedData data);
}
