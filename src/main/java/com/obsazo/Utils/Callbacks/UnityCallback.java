/*
 * Sends callback results to a named method on a named Unity object through
 * UnityPlayer.UnitySendMessage, which carries only a string. Each overload turns its argument into
 * text. Boxed numbers and Boolean use String.valueOf, and the two array types go through
 * ConversionUtils. The no-argument call sends an empty message.
 */
package com.obsazo.Utils.Callbacks;

import com.obsazo.Utils.ConversionUtils;
import com.unity3d.player.UnityPlayer;

public class UnityCallback extends GenericCallback{
	//TODO: this should only accept single string/Boolean/Integer/Array/Object methods,
	// and some others will be casting stuff to String for Unity

	final String callbackObjectName;
	final String callbackMethodName;

	/**
	 * The target names are fixed at construction, so one instance always reports to the same
	 * object and method.
	 */
	public UnityCallback(String callbackObject, String callbackMethod) {
		callbackObjectName = callbackObject;
		callbackMethodName = callbackMethod;
	}

	@Override
	public void callBack() {
		UnityPlayer.UnitySendMessage(callbackObjectName, callbackMethodName, "");
	}

	@Override
	public void callBack(String result) {
		UnityPlayer.UnitySendMessage(callbackObjectName, callbackMethodName, result);
	}

	@Override
	public void callBack(Boolean result) {
		// Boxed values go through String.valueOf(Object), so a null Boolean arrives in Unity as
		// the text "null".
		UnityPlayer.UnitySendMessage(callbackObjectName, callbackMethodName, String.valueOf(result));
	}

	@Override
	public void callBack(Long result) {
		UnityPlayer.UnitySendMessage(callbackObjectName, callbackMethodName, String.valueOf(result));
	}

	@Override
	public void callBack(Integer result) {
		UnityPlayer.UnitySendMessage(callbackObjectName, callbackMethodName, String.valueOf(result));
	}

	@Override
	public void callBack(Float result) {
		UnityPlayer.UnitySendMessage(callbackObjectName, callbackMethodName, String.valueOf(result));
	}


	@Override
	public void callBack(byte result) {
		// A primitive byte widens to int for String.valueOf, so a byte of -1 is sent as "-1".
		UnityPlayer.UnitySendMessage(callbackObjectName, callbackMethodName, String.valueOf(result));
	}

	@Override
	public void callBack(byte[] result) {
		UnityPlayer.UnitySendMessage(callbackObjectName, callbackMethodName, ConversionUtils.BytesToString(result));
	}

    @Override
    public void callBack(Object[] result) {
		UnityPlayer.UnitySendMessage(callbackObjectName, callbackMethodName, ConversionUtils.ArrayToString(result));
    }
}
