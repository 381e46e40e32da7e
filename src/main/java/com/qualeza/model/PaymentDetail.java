package com.qualeza.model;

import java.io.Serializable;
import java.util.Date;

/**
 * Holds the figures for one payment period. The setters store what they are given, and nothing
 * here ties endBalance to the other amounts. Values are floats with about 7 significant digits, so
 * 123456.78f is stored as 123456.78125.
 */
public class PaymentDetail implements Serializable {
	

	private static final long serialVersionUID = 1L;
	
	private float beginningBalance;
	private float payment;
	private float minPayment;
	private float extraPayment;
	private float interest;
	private float endBalance;
	/**
	 * The Date is stored and returned as the same object, so changes made by a caller show through
	 * here.
	 */
	private Date paymentDate;
	/**
	 * @return the beginningBalance
	 */
	public float getBeginningBalance() {
		return beginningBalance;
	}
	/**
	 * @param beginBalance the beginningBalance to set
	 */
	public void setBeginningBalance(float beginBalance) {
		this.beginningBalance = beginBalance;
	}
	/**
	 * @return the payment
	 */
	public float getPayment() {
		return payment;
	}
	/**
	 * @param payment the payment to set
	 */
	public void setPayment(float payment) {
		this.payment = payment;
	}
	/**
	 * @return the minPayment
	 */
	public float getMinPayment() {
		return minPayment;
	}
	/**
	 * @param minPayment the minPayment to set
	 */
	public void setMinPayment(float minPayment) {
		this.minPayment = minPayment;
	}
	/**
	 * @return the extraPayment
	 */
	public float getExtraPayment() {
		return extraPayment;
	}
	/**
	 * @param extPayment the extraPayment to set
	 */
	public void setExtraPayment(float extPayment) {
		this.extraPayment = extPayment;
	}
	/**
	 * @return the interest
	 */
	public float getInterest() {
		return interest;
	}
	/**
	 * @param interest the interest to set
	 */
	public void setInterest(float interest) {
		this.interest = interest;
	}
	/**
	 * @return the endBalance
	 */
	public float getEndBalance() {
		return endBalance;
	}
	/**
	 * @param endBalance the endBalance to set
	 */
	public void setEndBalance(float endBalance) {
		this.endBalance = endBalance;
	}
	/**
	 * @return the paymentDate
	 */
	public Date getPaymentDate() {
		return paymentDate;
	}
	/**
	 * @param paymentDate the paymentDate to set
	 */
	public void setPaymentDate(Date paymentDate) {
		this.paymentDate = paymentDate;
	}

}
