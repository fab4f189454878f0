/*
 * Lists similarity measures, each constant holding a fixed metric label that getMetric returns
 * unchanged.
 */
package org.bitbucket.taltato.moleculedatabaseframework.structuresearch;

public enum SimilarityType {

    TANIMOTO("Tanimoto"),
    TVERSKY("Tversky"),
    /**
     * This label differs from its constant's name.
     */
    EUCLID("Euclid-sub");

    private final String metric;

    private SimilarityType(String metric) {
        this.metric = metric;
    }

    public String getMetric() {
        return metric;
    }

}
