package com.zalnoren.mbs.framework.resman;

/**
 * The policy names and possible values for policies common for the Resource
 * manager.
 *
 */
public interface ResourceConstants {
    // base requirements and allocations constants

    String NUM_THREADS = "num_threads";

    String NUM_SOCKETS = "num_sockets";

    String NUM_VIOLATIONS = "num_violations";

    String INTERMEDIATE_VIOLATION = "intermediate_violation";

    String CPU_USAGE = "cpu_usage";

    String DISK_USAGE = "disk_usage";

    String NEW_MEMORY_SPACE_SIZE = "new_mem_size";

    String OLD_MEMORY_SPACE_SIZE = "old_mem_size";

    String ACTION_POLICY = "action_policy";

    String CONTEXT_NAME = "context_name";

    String CONTEXT_THREAD_GROUP = "context_thread_group";

    String CONTEXT_BUNDLES = "context_bundles";

    // system specific resources allocations
    String MEM_FREE = "mem_free";

    String MEM_USED = "mem_used";

    String MEM_TOTAL = "mem_total";

    String CPU_USAGE_PROCESS = "process_cpu_usage";

    String NUM_SOCKETS_PROCESS = "process_num_sockets";

    String NUM_THREADS_PROCESS = "process_num_threads";

    String DISK_USAGE_PROCESS = "process_disk_usage";

    // empty context name
    String EMPTY_CONTEXT = "EmptyContext";

    // violation type codes
    int CPU_VIOLATION = 0;
    int MEM_VIOLATION = 1;
    int DISK_VIOLATION = 2;
    int THREAD_VIOLATION = 3;
    int SOCKET_VIOLATION = 4;

    String RESOURCE_CONTEXT_NAME = "context_name";

    String VIOLATION_POLICY = "violation_policy";

    // property name and value keys
    String PROPERTY_NAME = "property_name";

    String PROPERTY_VALUE = "property_value";

    String PROPERTY_MAX_VALUE = "property_max_value";
}
