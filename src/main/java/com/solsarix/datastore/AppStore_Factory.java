/*
 * Supplies AppStore objects for dependency injection: get pulls a Context from the held provider
 * and hands it to newInstance, which constructs the store.
 */
package com.solsarix.datastore;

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
public final class AppStore_Factory implements Factory<AppStore> {
  private final Provider<Context> contextProvider;

  public AppStore_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public AppStore get() {
    return newInstance(contextProvider.get());
  }

  public static AppStore_Factory create(Provider<Context> contextProvider) {
    return new AppStore_Factory(contextProvider);
  }

  // Static, so a caller that already holds a Context can build the store directly without any
  // provider.
  public static AppStore newInstance(Context context) {
    return new AppStore(context);
  }
}
