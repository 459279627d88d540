// Stand-in for the Play services Task API's completion listener (see Task).
package com.google.android.gms.tasks;

public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
}
