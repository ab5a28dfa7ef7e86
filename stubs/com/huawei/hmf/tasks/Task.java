// Stand-in for Huawei HMS tasks (com.huawei.hmf.tasks, Huawei's repository only): an already completed task.
package com.huawei.hmf.tasks;

public class Task<T> {
    private final T result;

    public Task(T result) {
        this.result = result;
    }

    public T getResult() {
        return result;
    }
}
