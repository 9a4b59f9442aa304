// Stands in for the Umeng push SDK's ITagManager (not served): only its Result is used.
package com.umeng.message.common.inter;

public interface ITagManager {
    class Result {
        /** "ok" or "fail". */
        public final String status;

        public Result(String status) {
            this.status = status;
        }

        @Override
        public String toString() {
            return "Result{status=" + status + "}";
        }
    }
}
