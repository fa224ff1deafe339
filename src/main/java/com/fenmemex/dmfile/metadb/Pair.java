package com.fenmemex.dmfile.metadb;

/**
 * Two values returned together, such as a result code and the data read.
 *
 * @param <A> type of the first value
 * @param <B> type of the second value
 */
public class Pair<A, B>
{
	private final A first_;
	private final B second_;

	/**
	 * @param first the first value
	 * @param second the second value
	 */
	public Pair(A first, B second)
	{
		first_ = first;
		second_ = second;
	}

	/**
	 * @return the first value
	 */
	public A getFirst()
	{
		return first_;
	}

	/**
	 * @return the second value
	 */
	public B getSecond()
	{
		return second_;
	}
}
