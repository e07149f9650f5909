/*
 * Builds AppDataStoreUseCase objects for dependency injection: get asks the held AppStore provider
 * for an instance and passes it to newInstance, which calls the constructor.
 */
package com.solsarix.datastore;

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
public final class AppDataStoreUseCase_Factory implements Factory<AppDataStoreUseCase> {
  private final Provider<AppStore> appStoreProvider;

  public AppDataStoreUseCase_Factory(Provider<AppStore> appStoreProvider) {
    this.appStoreProvider = appStoreProvider;
  }

  @Override
  public AppDataStoreUseCase get() {
    // Each call makes a new use case, wrapping whatever AppStore the provider returns at that
    // moment.
    return newInstance(appStoreProvider.get());
  }

  public static AppDataStoreUseCase_Factory create(Provider<AppStore> appStoreProvider) {
    return new AppDataStoreUseCase_Factory(appStoreProvider);
  }

  public static AppDataStoreUseCase newInstance(AppStore appStore) {
    return new AppDataStoreUseCase(appStore);
  }
}
