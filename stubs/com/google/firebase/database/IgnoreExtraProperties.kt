// Stand-in for the Firebase Realtime Database (not served here): marker annotation for model classes.
package com.google.firebase.database

/** Marks a model class whose stored extra keys may be ignored; only a marker here. */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS)
annotation class IgnoreExtraProperties
