// Stand-in for Android's Context, seen only by kapt: Room's processor looks for it before it
// generates code. It is not compiled into the library.
package android.content; public abstract class Context {}
