package com.alderel.client.regulation;

/**
 * 规则过滤器
 */
public interface IRequestFilter {
	/**
	 * 执行规则过滤
	 * 
	 * @return 过滤结果
	 */
	public boolean filter();
}
