package org.symevik.android.distributor.base;

public final class R {
  private R() {}
}
