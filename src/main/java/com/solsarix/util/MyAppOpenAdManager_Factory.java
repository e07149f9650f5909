/*
 * Supplies MyAppOpenAdManager objects for dependency injection by taking a Context from the held
 * provider on each get call and passing it to newInstance.
 */
package com.solsarix.util;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast",
    "deprecation",
    "nullness:initialization.field.uninitialized"
})
public final class MyAppOpenAdManager_Factory implements Factory<MyAppOpenAdManager> {
  private final Provider<Context> contextProvider;

  public MyAppOpenAdManager_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public MyAppOpenAdManager get() {
    return newInstance(contextProvider.get());
  }

  // Gives the same factory as the public constructor; the provider is only stored here and is
  // first read when get runs.
  public static MyAppOpenAdManager_Factory create(Provider<Context> contextProvider) {
    return new MyAppOpenAdManager_Factory(contextProvider);
  }

  public static MyAppOpenAdManager newInstance(Context context) {
    return new MyAppOpenAdManager(context);
  }
}
