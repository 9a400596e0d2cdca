/*
 * Builds one request from command and subcommand values plus parameters, which BleLiteClient.send
 * encodes in the order they were added.
 */
package app.ble.protocol;

import java.util.ArrayList;

public class BleRequest {

	//flag
	int flags;

	//Command and subCommand	
	short command;
	short subCommand;
	
	//reserved
	int reserved;

	//Params
	public ArrayList<BleParam> params;

	public BleRequest() {
		flags = 0;
		command = 0;
		subCommand = 0;
		reserved = 0;
		params = new ArrayList<BleParam>();
	}
	
	public void setCommand(short command) {
		this.command = command;
	}	

	public void setSubCommand(short subCommand){
		this.subCommand = subCommand;
	}
	
	/**
	 * Adds one single-byte parameter per element, in list order; a null element throws when it is
	 * unboxed.
	 */
	public void addShortParams(ArrayList<Short> shortParams) {
		for(Short shortParam : shortParams) {
			BleParam param = new BleParam();
			param.setShortValue(shortParam);
			params.add(param);
		}
	}
	
	public void addStringParam(String stringParam) {
		BleParam param = new BleParam();
		param.setStringValue(stringParam);
		params.add(param);
	}
	
	public void addShortParam(short shortParam) {
		BleParam param = new BleParam();
		param.setShortValue(shortParam);
		params.add(param);
	}
	
	/**
	 * The Long is unboxed here, so a null argument throws NullPointerException; send writes the
	 * value as four bytes.
	 */
	public void addLongParam(Long ParamLong) {
		BleParam param = new BleParam();
		param.setLongValue(ParamLong);
		params.add(param);
	}

}
