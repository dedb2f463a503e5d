/*
 * State of a pairing attempt on the pair screen.
 */
package com.echo.contact.ui

sealed interface PairUiState {
    data object Idle : PairUiState
    data object Submitting : PairUiState
    data object Success : PairUiState
    data class Error(val message: String) : PairUiState
}
