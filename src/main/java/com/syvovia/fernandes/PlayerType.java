/*
 * With a single constant, every stored choice names STREAM.
 */
package com.syvovia.fernandes;

/**
 * How the screens play their tracks; PodcastPreferences stores the choice by name.
 */
public enum PlayerType {
    STREAM
}
