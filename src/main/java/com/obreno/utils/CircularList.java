package com.obreno.utils;

/*
* Реализация двунаправленного кольцевого списка
* */

//Создаёт кольцо, по которому можно двигаться вперёд и
// назад, вставлять новые элементы и удалять старые без пересоздания списка целиком
public class CircularList<T>{

    //Описание элемента списка
    public class Node{
        public T value; // значение
        public Node previous; // ссылка на предыдущий нод
        public Node next; // ссылка на последующий нод

        protected Node(){} // Защищённый конструктор
    }

    private Node head = null; // Указатель на начало первого нода
    private Node tail = null; // Указатель на начало последнего нода
    private Node current = null; // Указатель на текущий нод

    public CircularList(){}

    public void add(T value){
        if(value != null) {
            Node node = new Node();
            node.value = value;

            if (this.isEmpty()) {
                node.previous = node;
                node.next = node;

                head = node;
                tail = node;
                current = node;
            } else {
                node.previous = tail;
                node.next = head;

                tail.next = node;

                head.previous = node;
                tail = node;
            }
        }
    }

    public boolean isEmpty(){
        return head == null;
    }

    public T getCurrent(){
        return current != null ? current.value : null;
    }

    public void insertBeforeCurrent(T value){

        if(this.isEmpty())
            this.add(value);
        else {
            Node node = new Node();
            node.value = value;
            node.previous = current.previous;
            node.next = current;

            current.previous.next = node;
            current.previous = node;
            if (current == head) head = node;
            current = node;
        }
    }

    public Node getCurrentNode(){
        return current;
    }

    public void moveToPrevious() {
        current = current.previous;
    }
    public void moveToNext() {
        current = current.next;
    }
    public void moveToTail() { current = tail; }

    public void removeCurrent(){
        if(current != null) {
            if(current.previous == current) { //если в списке только один нод
                this.clear();
                return;
            }

            if(current.previous == current.next){ //если в списке два нода
                current = current.previous;
                current.previous = current;
                current.next = current;
                head = current;
                tail = current;
                return;
            }

            //если больше двух нодов
            Node previous = current.previous;

            previous.next = current.next;
            current.next.previous = previous;
            // add() вставляет между tail и head, поэтому оба должны остаться в кольце
            if (current == head) head = current.next;
            if (current == tail) tail = previous;
            current = previous;

        }
    }

    public void clear(){
        head = null;
        tail = null;
        current = null;
    }

}
