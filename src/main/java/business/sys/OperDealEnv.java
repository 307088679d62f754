/*
 * Holds eight operator strings, each behind a plain getter and setter with no checks; a fresh
 * instance has every field null. Being Serializable lets it travel inside a Head across a remote
 * call, since Head holds it in a Serializable Object array.
 */
package business.sys;

import java.io.Serializable;

/**
 * The operator's environment, carried in head[0] of a call.
 */
public class OperDealEnv implements Serializable {
	private String sVerifyCode;
	private String sOperId;
	private String sOrganId;
	private String sHomeCityId;
	private String sHomeCountyId;
	private String sOrganLevel;
	private String sHomeArea;
	private String sFunctionId;

	public String getVerifyCode() {
		return sVerifyCode;
	}

	public void setVerifyCode(String sVerifyCode) {
		this.sVerifyCode = sVerifyCode;
	}

	public String getOperId() {
		return sOperId;
	}

	public void setOperId(String sOperId) {
		this.sOperId = sOperId;
	}

	public String getOrganId() {
		return sOrganId;
	}

	public void setOrganId(String sOrganId) {
		this.sOrganId = sOrganId;
	}

	public String getHomeCityId() {
		return sHomeCityId;
	}

	public void setHomeCityId(String sHomeCityId) {
		this.sHomeCityId = sHomeCityId;
	}

	public String getHomeCountyId() {
		return sHomeCountyId;
	}

	public void setHomeCountyId(String sHomeCountyId) {
		this.sHomeCountyId = sHomeCountyId;
	}

	public String getOrganLevel() {
		return sOrganLevel;
	}

	public void setOrganLevel(String sOrganLevel) {
		this.sOrganLevel = sOrganLevel;
	}

	public String getHomeArea() {
		return sHomeArea;
	}

	public void setHomeArea(String sHomeArea) {
		this.sHomeArea = sHomeArea;
	}

	public String getFunctionId() {
		return sFunctionId;
	}

	public void setFunctionId(String sFunctionId) {
		this.sFunctionId = sFunctionId;
	}
}
