package app.automaton;

public interface InitElement
{

void emit(double frequency);

}
