// Stand-in for the option-pricing library com.dfferentia.library, which no registry serves: runs
// the added tasks in order. Only the members this project calls.
package com.dfferentia.library.application;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Application {
    private final List<Task> tasks = new ArrayList<>();

    public void addTask(Task task) {
        tasks.add(task);
    }

    /**
     * Each task's outputs, a Map of String to Object, under the task's output prefix. A task that
     * fails ends the run with its exception.
     */
    public Map<String, Object> execute() {
        Map<String, Object> results = new LinkedHashMap<>();
        for (Task task : tasks) {
            results.put(task.getOutputPrefix(), task.execute());
        }
        return results;
    }
}
