// Stand-in for Huawei HMS tasks (com.huawei.hmf.tasks, Huawei's repository only): waits on an already completed task.
package com.huawei.hmf.tasks;

public final class Tasks {
    private Tasks() {
    }

    /**
     * Never blocks or throws, unlike HMS.
     */
    public static <T> T await(Task<T> task) {
        return task.getResult();
    }
}
