/*
 * Blocks the calling thread for one second; an interrupt is printed and ends the wait early.
 */
package cn.solrafen.application.http;

/**
 * 休眠一秒，模拟耗时操作
 * 
 * 
 */
public class NetOperator {

	public void operator() {
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
}
