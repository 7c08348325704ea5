package no.torsadex.com.rest;

/**
 * Retrofit interface of the Lyse SSO service. No calls are made through it yet.
 */
public interface LyseSsoService {
}
