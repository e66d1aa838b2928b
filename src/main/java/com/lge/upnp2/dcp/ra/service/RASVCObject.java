package com.lge.upnp2.dcp.ra.service;

import com.lge.upnp2.dcp.ra.racmn.RA_STATUS;
import com.lge.upnp2.uda.device.HostDevice;
import com.lge.upnp2.uda.service.ActionReqInfo;
import com.lge.upnp2.uda.service.IServiceInfo;
import com.lge.upnp2.uda.service.IStateVarInfo;
import com.lge.upnp2.uda.service.StateVarInfo;

import java.util.ArrayList;

/**
 * - Service Object의 Generic 함수만을 정의한다. 세부 기능은 각 상속을 받은 Instance Object에서 처리하도록 한다. - 세부 기능에는
 * 서비스의 고유 변수, StateVar, Event 처리등 Instance Object에 맞는 처리정보가 있어야 한다.
 */

abstract public class RASVCObject
{

	protected HostDevice raDevice; // Related Device of this SVC Object
	protected String svcDoc; // Description Document in XML format.
	protected String svcDocURL;
	protected String svcId, name;
	protected IServiceInfo serviceInfo;

	// to store state variable info
	private boolean bStateVarListInit = false;
	protected ArrayList<IStateVarInfo> stateVarList;
	protected ArrayList<IStateVarInfo> stateVarListToBeEvented;
	protected ArrayList<RASVCObject.ActionHandler> actionHandlerList;

	public RASVCObject()
	{
	}

	public RASVCObject(HostDevice device)
	{
		stateVarListToBeEvented = new ArrayList<IStateVarInfo>();
		this.raDevice = device;
	}

	protected abstract void InitSVCInfo();
	protected abstract void InitActionList();
	public abstract void OnSubscribe(ArrayList<IStateVarInfo> stateVarList);

	/**
	 * Runs the first handler whose name matches the action; when none matches, the loop ends with
	 * index equal to length and the undefined-action reply (SOAP 401) is used.
	 */
	public RA_STATUS ActionHandler(ActionReqInfo actionReqInfo)
	{
		int nHandlerIndex = 0;
		int nLength = 0;
		RA_STATUS result = RA_STATUS.RA_OK;

		if (actionHandlerList != null)
			nLength = actionHandlerList.size();

		String action = actionReqInfo.getActionInfo().getActionName();
		for (nHandlerIndex = 0; nHandlerIndex < nLength; nHandlerIndex++)
		{
			ActionHandler actionHandler = actionHandlerList.get(nHandlerIndex);
			if (actionHandler.actionName.equals(action.toString()) == true)
			{
				result = actionHandler.doAction(actionReqInfo);
				break;
			}
		}

		if (nHandlerIndex == nLength)
			result = doUndefAction(actionReqInfo);

		return result;
	}

	protected RA_STATUS doUndefAction(ActionReqInfo actionReqInfo)
	{
		actionReqInfo.set_SoapErrorCode(401);
		actionReqInfo.set_ErrorString("Invalid SOAP action");
		// This Action is Not Supported by this Program.
		return RA_STATUS.RA_NOT_SUPPORTED;
	}

	public String GetSVCDoc()
	{
		return this.svcDoc;
	}

	public String GetSVCDocURL()
	{
		return this.svcDocURL;
	}

	public String GetSVCId()
	{
		return this.svcId;
	}

	public String GetSVCName()
	{
		return this.name;
	}

	/**
	 * Returns the state variable's value when found; when nothing matches, or the list is empty or
	 * not initialized, it returns null.
	 */
	public String GetStateVarValue(String varName)
	{
		if (bStateVarListInit == false)
			return null;

		String value = null;
		for (int i = 0; i < stateVarList.size(); i++)
		{
			IStateVarInfo stateVar = stateVarList.get(i);
			if (varName.equals(stateVar.getStateVariableName()))
			{
				value = stateVar.getStateVariableValue();
				break;
			}
		}
		return value;
	}

	/**
	 * Runs once; later calls return true without reloading. stateVarList must already be allocated
	 * by a subclass, or this throws.
	 */
	public boolean InitStateVarList(IServiceInfo serviceInfo)
	{
		if (!bStateVarListInit)
		{
			IStateVarInfo svcInfos[] = serviceInfo.getStateVarInfoList();

			this.serviceInfo = serviceInfo;

			for (int i = 0; i < svcInfos.length; i++)
			{
				stateVarList.add(svcInfos[i]);
			}
			bStateVarListInit = true;
		}
		return true;
	}

	/**
	 * True when any registered handler has exactly this action name; a null handler list gives
	 * false.
	 */
	public boolean IsActionOfThisSVC(String actionName)
	{
		int nLength = 0;

		if (actionHandlerList != null)
			nLength = actionHandlerList.size();

		int nHandlerIndex;
		for (nHandlerIndex = 0; nHandlerIndex < nLength; nHandlerIndex++)
		{
			if (actionHandlerList.get(nHandlerIndex).actionName.equals(actionName.toString()))
				break;
		}

		return nHandlerIndex != nLength;
	}

	/**
	 * Sends all deferred variables in one notification; the deferred list is not cleared
	 * afterwards, so they are sent again on the next call.
	 */
	public RA_STATUS SendEventNotification()
	{
		RA_STATUS result = RA_STATUS.RA_OK;

		if (stateVarListToBeEvented.isEmpty() == false)
		{
			int size = stateVarListToBeEvented.size();
			StateVarInfo[] stateVarInfos = new StateVarInfo[size];

			for (int i = 0; i < size; i++)
			{
				// Assumes every queued entry is a StateVarInfo; any other IStateVarInfo throws
				// ClassCastException.
				stateVarInfos[i] = (StateVarInfo) stateVarListToBeEvented.get(i);
			}
			if (raDevice.sendEventNotification(serviceInfo, stateVarInfos, null)
					.getResultCode() != 0)
				result = RA_STATUS.RA_NOT_OK;
		}
		return result;
	}

	public void SetRelatedDevice(HostDevice device)
	{
		this.raDevice = device;
	}

	/**
	 * Sets the first variable with this name; sendEvent true defers the event and false sends it
	 * at once, and both apply only to evented variables.
	 */
	public RA_STATUS SetStateVarValue(String varName, String varValue,
			boolean sendEvent)
	{
		if (bStateVarListInit == false)
			return RA_STATUS.RA_NOT_OK;

		for (int i = 0; i < stateVarList.size(); i++)
		{
			StateVarInfo state = (StateVarInfo) stateVarList.get(i);
			if (varName.equals(state.getStateVariableName()))
			{
				state.setStateVariableValue(varValue);
				if (state.getSendEvents())
				{
					if (sendEvent)
					{
						// this state variable is defered for Event Notification.
						if (stateVarListToBeEvented.contains(state))
							stateVarListToBeEvented.remove(state);
						// Removing first moves a re-queued variable to the end so it appears once,
						// in latest-change order.
						stateVarListToBeEvented.add(state);
					}
					else
					{
						// send event immediately.
						StateVarInfo[] stateVarInfos = new StateVarInfo[1];
						stateVarInfos[0] = state;
						raDevice.sendEventNotification(serviceInfo,
								stateVarInfos, null);
					}
				}
				return RA_STATUS.RA_OK;
			}
		}

		return RA_STATUS.RA_NOT_OK;
	}

	/**
	 * Default handler answers every action with SOAP 401; subclasses override doAction for
	 * supported actions.
	 */
	class ActionHandler
	{
		public String actionName;

		public ActionHandler(String action)
		{
			actionName = action;
		}

		RA_STATUS doAction(ActionReqInfo actionReqInfo)
		{
			actionReqInfo.set_SoapErrorCode(401);
			actionReqInfo.set_ErrorString("Invalid SOAP action");

			// This Action is Not Supported by this Program.
			return RA_STATUS.RA_NOT_SUPPORTED;
		}
	}

}
