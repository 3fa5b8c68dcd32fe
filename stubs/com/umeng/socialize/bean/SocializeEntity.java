/*
 * Stand-in for the Umeng social SDK (com.umeng.socialize.bean.SocializeEntity): the entity handed to
 * share and sign-out listeners, naming the service descriptor the call went through.
 */
package com.umeng.socialize.bean;

public class SocializeEntity {

	private final String descriptor;

	public SocializeEntity(String descriptor) {
		this.descriptor = descriptor;
	}

	@Override
	public String toString() {
		return "SocializeEntity[" + descriptor + "]";
	}
}
