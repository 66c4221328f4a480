/*
 * A TcpCommand with command id report. It is built either from raw text or by copying user, fee,
 * service, message-id and routing items from another command. The copying constructors take MsgId,
 * then MsgId1, MsgId2 and so on up to MsgCount. SetValue then adds the state code and text.
 */
package com.galnerel.pub;

/**
 * @filename:SmReport.java
 * @function:生成SmBase状态报告报文基类
 */
public class SmReport extends TcpCommand 
{

	private static final long serialVersionUID = -7438221152591339784L;

	/**
	 * 状态报告报文基类(直接传入字符串格式) 
	 * @param strReport 状态报告报文本文(字符串格式)
	 * 报文格式>>>..&SMCommID=report&Length=.&...
	 */
	public SmReport(String strReport)
	{
		super(strReport);
		setCommID("report");
	}
	public SmReport(TcpCommand comm)
	{
		super();
		setCommID("report");
		copyValue(comm,"UserNumber");
		copyValue(comm,"UserNumberType");
		copyValue(comm,"FeeNumber");
		copyValue(comm,"FeeNumberType");
		copyValue(comm,"ItemId");
		copyValue(comm,"SrvId");
		// A MsgCount of zero or less counts as one message and is not copied. MsgCount 3 copies
		// MsgId, MsgId1 and MsgId2.
		int msgcount=comm.getIntItemValue("MsgCount");
		if(msgcount<=0)
		{
			msgcount=1;
		}
		else
		{
			copyValue(comm,"MsgCount");
		}
		for(int ii=0;ii<msgcount;ii++)
		{
			if(ii==0)
			{
				copyValue(comm,"MsgId");
			}
			else
			{
				copyValue(comm,"MsgId"+ii);
			}
		}
		copyValue(comm,"ExtData");
		copyValue(comm,"GateName");
		copyValue(comm,"FeeType");
		copyValue(comm,"LoginServers");
		copyValue(comm,"SLoginServers");
		copyValue(comm,"httplink");
	}
	public SmReport(TcpCommand comm,int beginNo)
	{
		super();
		if(beginNo<0)beginNo=0;
		setCommID("report");
		copyValue(comm,"UserNumber");
		copyValue(comm,"UserNumberType");
		copyValue(comm,"FeeNumber");
		copyValue(comm,"FeeNumberType");
		copyValue(comm,"ItemId");
		copyValue(comm,"SrvId");
		int msgcount=comm.getIntItemValue("MsgCount");
		if(msgcount<=0)
		{
			msgcount=1;
		}
		else
		{
			copyValue(comm,"MsgCount");
		}
		// Starts at beginNo, while MsgCount itself is still copied. beginNo 2 with MsgCount 3
		// copies only MsgId2, and a negative beginNo counts from zero.
		for(int ii=beginNo;ii<msgcount;ii++)
		{
			if(ii==0)
			{
				copyValue(comm,"MsgId");
			}
			else
			{
				copyValue(comm,"MsgId"+ii);
			}
		}
		copyValue(comm,"ExtData");
		copyValue(comm,"GateName");
		copyValue(comm,"FeeType");
		copyValue(comm,"LoginServers");
		copyValue(comm,"SLoginServers");
		copyValue(comm,"httplink");
	}
	/**
	 * @function:参数赋值 
	 * @param State 状态码
	 * @param StateMsg 状态文本描述
	 */
	public void SetValue(int State,String StateMsg)
	{
		// State is added as text, and StateMsg as bytes with the flag set to true. StateMsg must
		// not be null.
		addItem(new CommItem("State",String.valueOf(State)));
		addItem(new CommItem("StateMsg",StateMsg.getBytes(),true));
	}
	/**
	 * @function:参数赋值 
	 * @param State 状态码
	 * @param StateMsg 状态文本描述
	 * @param UserNumber 手机号码
	 * @param UserNumberType 手机号码类型 1-长号码，0-短号码
	 */
	public void SetValue(int State,String StateMsg,String UserNumber,int UserNumberType)
	{
		// A type-1 number is stored as bytes with the flag set to true; any other type is stored
		// as a plain string.
		if(UserNumberType==1)
		{
			addItem(new CommItem("UserNumber",UserNumber.getBytes(),true));
		}
		else
		{
			addItem(new CommItem("UserNumber",UserNumber));
		}
		addItem(new CommItem("UserNumberType",String.valueOf(UserNumberType)));
		addItem(new CommItem("State",String.valueOf(State)));
		addItem(new CommItem("StateMsg",StateMsg.getBytes(),true));
	}
}
