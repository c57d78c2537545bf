package net.lorletix.regions.storage;

/** Groups the condition rows of one rule of one region. */
record ConditionKey(String world, String region, int index) {
}
