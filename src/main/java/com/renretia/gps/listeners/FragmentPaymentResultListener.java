package com.renretia.gps.listeners;

import com.razorpay.PaymentResultWithDataListener;

/**
 * A billing fragment that takes the payment result MainActivity receives from Checkout.
 */
public interface FragmentPaymentResultListener extends PaymentResultWithDataListener {}
